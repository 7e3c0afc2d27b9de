/*
 * Prepares a fresh MariaDB data directory with mariadb-install-db, has StandInAgent start mariadbd
 * over it on a free loopback port through MySQLInstanceSetupWorker, logs in as root over JDBC,
 * then stops it with MySQLTeardownInstanceWorker and checks that the port no longer accepts
 * connections.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import agent.StandInAgent;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.worker.AgentSocketChannel;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.DriverManager;
import java.util.UUID;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;

/**
 * The agent starts a temporary MariaDB over a data directory, and stops it.
 */
public class MySQLInstanceWorkersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void temporaryInstanceRunsUntilTornDown() throws Exception {
		File dataDir = tmp.newFolder("data");
		// The normal root authentication method lets root log in with a password, empty here,
		// which the JDBC connection below uses.
		Process install = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + dataDir,
				"--user=" + System.getProperty("user.name"), "--auth-root-authentication-method=normal")
				.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "install.log")).start();
		assertEquals(0, install.waitFor());
		int port;
		// The probe socket is closed before the port is handed to mariadbd.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}

		StandInAgent standIn = new StandInAgent(0, tmp.newFile("disk.img"), StandInAgent.newKeys());
		new Thread(standIn).start();
		try {
			AgentSocketChannel channel = new AgentSocketChannel(new Agent("127.0.0.1", standIn.getPort()));
			MySQLInstanceSetupWorker.MySQLInstanceSetupSpec spec = new MySQLInstanceSetupWorker.MySQLInstanceSetupSpec();
			spec.setDataDir(dataDir.getPath());
			// With the data directory as temp dir, StandInAgent puts mariadbd's socket, pid file
			// and log there too.
			spec.setTempDir(dataDir.getPath());
			spec.setPortNumber(port);
			MySQLInstanceSetupWorker setup = new MySQLInstanceSetupWorker(null, channel, spec);
			setup.run();
			UUID id = setup.getInstanceID();

			DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/", "root", "").close();

			new MySQLTeardownInstanceWorker(null, channel, id).run();
			// Teardown waits for mariadbd to exit, so the refused connect shows the instance is
			// gone.
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				fail("the temporary instance still listens");
			} catch (java.io.IOException expected) {
			}
		} finally {
			standIn.close();
		}
	}
}

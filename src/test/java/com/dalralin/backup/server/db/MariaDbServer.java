/*
 * Starts a disposable MariaDB server process for tests. The constructor initialises a data
 * directory inside a new temporary directory and picks a free loopback port. It then launches
 * mariadbd with an init file that creates the test user, and polls with JDBC until a connection
 * opens or 60 seconds pass. info, open, exec and query then talk to the server as that user. stop
 * ends the process and deletes the whole directory, so every instance must be stopped to free its
 * files.
 */
package com.dalralin.backup.server.db;

import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Test helper: a mariadbd of its own (Debian's mariadb-server) on a free loopback port, with a
 * temporary data directory and a user that may do everything, optionally with FEDERATED loaded.
 */
public class MariaDbServer {
	public static final String USER = "backup";
	public static final String PASSWORD = "backup-pw";

	private final File dir;
	private final int port;
	private final Process process;

	public MariaDbServer(boolean federated) throws Exception {
		dir = Files.createTempDirectory("mariadb").toFile();
		File data = new File(dir, "data");
		// --no-defaults keeps system option files out, so only these options apply; root uses
		// normal authentication and no test database is created.
		run(Arrays.asList(binary("mariadb-install-db"), "--no-defaults", "--datadir=" + data, "--user=root",
				"--auth-root-authentication-method=normal", "--skip-test-db", "--innodb-log-file-size=4M"));
		File init = new File(dir, "init.sql");
		// The init file runs when the server starts and creates the account that every connection
		// uses, with all privileges on every database.
		Files.write(init.toPath(), ("CREATE USER IF NOT EXISTS '" + USER + "'@'%' IDENTIFIED BY '" + PASSWORD + "';\n"
				+ "GRANT ALL PRIVILEGES ON *.* TO '" + USER + "'@'%' WITH GRANT OPTION;\n").getBytes(StandardCharsets.UTF_8));
		// Binding port 0 on loopback picks a free port, which is released when the try ends so
		// mariadbd can bind it.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// The socket, pid file, temporary files and error log all live under dir, so stop's
		// deletion removes everything and several servers can run side by side.
		List<String> cmd = new ArrayList<String>(Arrays.asList(binary("mariadbd"), "--no-defaults", "--user=root",
				"--datadir=" + data, "--port=" + port, "--bind-address=127.0.0.1", "--skip-name-resolve",
				"--socket=" + new File(dir, "sock"), "--pid-file=" + new File(dir, "pid"), "--tmpdir=" + dir,
				"--log-error=" + new File(dir, "error.log"), "--init-file=" + init,
				"--innodb-buffer-pool-size=16M", "--innodb-log-file-size=4M"));
		if (federated) {
			// Loads the FederatedX engine, which supplies FEDERATED tables.
			cmd.add("--plugin-load-add=ha_federatedx");
		}
		// stdout and stderr go to out.log; the server's own errors go to error.log.
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
		// Polls every 200 ms for up to 60 seconds, and a process that has exited ends the wait
		// early.
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				// A connection as USER succeeds only once the server listens and the user exists.
				open().close();
				return;
			} catch (SQLException e) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					// stop also deletes the directory, so the logs are gone by the time this
					// exception is thrown and only the last JDBC message remains.
					stop();
					throw new IllegalStateException("mariadbd did not start: " + e.getMessage());
				}
				Thread.sleep(200);
			}
		}
	}

	/**
	 * Tries /usr/sbin, then /usr/bin; otherwise the bare name is left for ProcessBuilder to find
	 * on the PATH.
	 */
	private static String binary(String name) {
		for (String path : new String[] { "/usr/sbin/", "/usr/bin/" }) {
			if (new File(path + name).canExecute()) {
				return path + name;
			}
		}
		return name;
	}

	private void run(List<String> cmd) throws IOException, InterruptedException {
		// Output goes to install.log, and a non-zero exit copies that log into the IOException
		// message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "install.log")).start();
		if (p.waitFor() != 0) {
			throw new IOException(cmd.get(0) + " failed: " + new String(Files.readAllBytes(new File(dir, "install.log").toPath())));
		}
	}

	public int getPort() {
		return port;
	}

	public MySQLDatabaseConnectionInfo info(String databaseName) {
		MySQLDatabaseConnectionInfo info = new MySQLDatabaseConnectionInfo();
		info.setHostName("127.0.0.1");
		info.setPort(port);
		info.setUserName(USER);
		info.setPassword(PASSWORD);
		info.setDatabaseName(databaseName);
		return info;
	}

	public Connection open() throws SQLException {
		// The URL names no database, so statements must qualify their names or pick one with USE
		// first.
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/", USER, PASSWORD);
	}

	/** Runs statements that set up or change test data. */
	public void exec(String... sql) throws SQLException {
		// One connection and one statement serve all the SQL and are closed afterwards even on
		// failure; the first statement that fails stops the rest.
		try (Connection c = open(); Statement s = c.createStatement()) {
			for (String q : sql) {
				s.execute(q);
			}
		}
	}

	/** Runs the statements on one connection; the first column of the last one's first row. */
	public String query(String... sql) throws SQLException {
		try (Connection c = open(); Statement s = c.createStatement()) {
			// The earlier statements, such as USE or SET, run on the same connection, so they take
			// effect for the final query.
			for (int i = 0; i < sql.length - 1; i++) {
				s.execute(sql[i]);
			}
			// With no statements, sql.length - 1 is -1 and this array access throws.
			java.sql.ResultSet rs = s.executeQuery(sql[sql.length - 1]);
			rs.next();
			return rs.getString(1);
		}
	}

	public void stop() throws Exception {
		// destroy asks the process to end, and waitFor blocks until it has, so its files are
		// released before deletion.
		process.destroy();
		process.waitFor();
		// Reverse path order puts children before their parents, so each directory is empty when
		// it is deleted; failures of File.delete are ignored.
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}
}

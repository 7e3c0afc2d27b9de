/*
 * Runs the agent workers and AgentSocketChannel over loopback against a StandInAgent serving a
 * random 20480-byte image, with a new image, key pair and agent for every test. The tests cover
 * the key check on open, the device list, the backup request reply, a REQUEST_ERROR answer and a
 * connection cut inside a frame by a relay thread.
 */
package com.dalralin.backup.server.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import agent.StandInAgent;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.om.entity.Agent;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent workers and the agent channel against the stand-in agent on a loopback port.
 */
public class AgentWorkersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File image;
	private KeyPair keys;
	private StandInAgent standIn;

	@Before
	public void startAgent() throws Exception {
		image = tmp.newFile("disk.img");
		// Five 4096-byte blocks, so StandInAgent reports (20480 + 4095) / 4096 = 5 blocks as long
		// as these bytes are not read as an ext superblock; seed 7 keeps the content the same on
		// every run.
		byte[] data = new byte[5 * 4096];
		new Random(7).nextBytes(data);
		Files.write(image.toPath(), data);
		keys = StandInAgent.newKeys();
		standIn = new StandInAgent(0, image, keys);
		new Thread(standIn).start();
	}

	@After
	public void stopAgent() throws Exception {
		standIn.close();
	}

	/**
	 * With a key pair the Agent carries that public key's modulus and exponent, which the agent
	 * must present; with null they stay unset.
	 */
	private Agent agentKeeping(KeyPair kept) {
		Agent agent = new Agent("127.0.0.1", standIn.getPort());
		if (kept != null) {
			RSAPublicKey pub = (RSAPublicKey) kept.getPublic();
			agent.setModulus(pub.getModulus());
			agent.setPublicExponent(pub.getPublicExponent().longValue());
		}
		return agent;
	}

	@Test
	public void agentWithoutKeptKeyKeepsItsKeyAndAnotherKeyIsRefused() throws Exception {
		Agent agent = agentKeeping(null);
		AgentSocketChannel channel = new AgentSocketChannel(agent);
		channel.open();
		assertTrue(channel.isOpen());
		channel.close();
		// With no key kept, opening takes the presented key, so the Agent now holds the modulus of
		// keys.
		assertEquals(((RSAPublicKey) keys.getPublic()).getModulus(), agent.getModulus());

		// A newly generated pair differs from keys, so the agent presents another modulus and open
		// fails with AGENT_KEY_REFUSED, leaving the channel closed.
		AgentSocketChannel refused = new AgentSocketChannel(agentKeeping(StandInAgent.newKeys()));
		try {
			refused.open();
			fail("an agent without the kept key was accepted");
		} catch (AgentWorkerException e) {
			assertEquals(AgentSocketChannel.AGENT_KEY_REFUSED, e.getMsgKey());
		}
		assertFalse(refused.isOpen());
	}

	@Test
	public void deviceListOfTheImageComesBackWithItsSize() throws Exception {
		AgentGetDevicesWorker worker = new AgentGetDevicesWorker(null, new AgentSocketChannel(agentKeeping(keys)));
		worker.run();
		assertEquals(IAgentWorker.WorkerState.SUCCESS, worker.getWorkerState());
		List<Device> devices = DiskSafeFacade.convertDeviceList(worker.getDevices());
		assertEquals(1, devices.size());
		assertEquals(Long.valueOf(image.length()), devices.get(0).getLastDeviceSize());
		assertEquals(image.getAbsolutePath(), devices.get(0).getLastDevicePath());
	}

	@Test
	public void backupRequestIsAnsweredFromTheImage() throws Exception {
		AgentSocketChannel channel = new AgentSocketChannel(agentKeeping(keys));
		AgentGetDevicesWorker devices = new AgentGetDevicesWorker(null, channel);
		devices.run();
		AgentBackupSpec spec = new AgentBackupSpec();
		// StandInAgent derives the content id from the image path and answers a backup request for
		// any other id with REQUEST_ERROR.
		spec.setDeviceID(devices.getDevices().getDevices(0).getContentId());
		AgentBackupRequestWorker request = new AgentBackupRequestWorker(null, channel, BackupProto.BackupRequest.BackupMode.AllBlocks, spec, null);
		request.run();
		assertEquals(5L, request.getFileSystemNumBlocks());
		assertTrue(request.getNewSessionKey().length > 0);
	}

	@Test
	public void agentAnsweringRequestErrorEndsInAgentWorkerException() throws Exception {
		// With the image gone describeImage returns null, so GetDevices is answered with
		// REQUEST_ERROR instead of a device list.
		assertTrue(image.delete());
		AgentGetDevicesWorker worker = new AgentGetDevicesWorker(null, new AgentSocketChannel(agentKeeping(keys)));
		try {
			worker.run();
			fail("REQUEST_ERROR was taken as an answer");
		} catch (AgentWorkerException e) {
			assertEquals(BasicAgentWorker.AGENT_REPORTED_REQUEST_NOT_SUCCESSFUL, e.getMsgKey());
		}
		assertEquals(IAgentWorker.WorkerState.ERROR, worker.getWorkerState());
	}

	/**
	 * A relay passes the authentication frame on whole, then half of the next frame, and closes.
	 */
	@Test
	public void agentClosingMidFrameEndsInAgentWorkerException() throws Exception {
		final ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread relayThread = new Thread(() -> {
			try (Socket server = relay.accept(); Socket agent = new Socket(InetAddress.getLoopbackAddress(), standIn.getPort())) {
				// Passes everything the worker sends on to the agent in a second thread, while
				// this thread handles the agent's replies.
				new Thread(() -> {
					try {
						server.getInputStream().transferTo(agent.getOutputStream());
					} catch (Exception ignored) {
					}
				}).start();
				DataInputStream in = new DataInputStream(agent.getInputStream());
				OutputStream out = server.getOutputStream();
				// Frame 0, the authentication response, goes through whole; of frame 1, the device
				// list, only the length and half the body are sent before both sockets close. A
				// 40-byte body gives 44 bytes whole but 4 + 20 = 24 here.
				for (int frame = 0; frame < 2; frame++) {
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					byte[] whole = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
					out.write(whole, 0, frame == 0 ? whole.length : 4 + body.length / 2);
				}
			} catch (Exception ignored) {
			}
		});
		relayThread.start();
		try {
			Agent viaRelay = agentKeeping(keys);
			viaRelay.setPortNumber(relay.getLocalPort());
			AgentGetDevicesWorker worker = new AgentGetDevicesWorker(null, new AgentSocketChannel(viaRelay));
			worker.run();
			fail("half a frame was taken as an answer");
		} catch (AgentWorkerException e) {
			assertEquals(BasicAgentWorker.COULD_NOT_READ_FROM_SOCKET_CHANNEL, e.getMsgKey());
		} finally {
			relay.close();
			// Closing the listening socket ends an accept still waiting, so the join, capped at
			// five seconds, does not hang.
			relayThread.join(5000);
		}
	}
}

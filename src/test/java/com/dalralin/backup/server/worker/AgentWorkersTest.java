package com.dalralin.backup.server.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import agent.StandInAgent;

import com.dalralin.backup.server.om.entity.Agent;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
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
		assertEquals(((RSAPublicKey) keys.getPublic()).getModulus(), agent.getModulus());

		AgentSocketChannel refused = new AgentSocketChannel(agentKeeping(StandInAgent.newKeys()));
		try {
			refused.open();
			fail("an agent without the kept key was accepted");
		} catch (AgentWorkerException e) {
			assertEquals(AgentSocketChannel.AGENT_KEY_REFUSED, e.getMsgKey());
		}
		assertFalse(refused.isOpen());
	}
}

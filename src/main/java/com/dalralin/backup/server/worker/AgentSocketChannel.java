/*
 * Opens an agent connection and authenticates it by challenge and signature before any worker uses
 * it. open connects through the base class. authenticate then sends a fresh random nonce, reads
 * one AuthResponse and verifies its SHA256withRSA signature, against the stored key or, for an
 * Agent without one, against the key the agent presents. It then stores that key on the Agent and
 * records the reported OS flags. Any failure during authentication closes the connection.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.Agent;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * The channel to an agent. Each connection it opens is authenticated before use: the server sends
 * random bytes, and the agent answers with its RSA public key, its signature of those bytes and
 * its operating system. The signature must verify with the key kept on the Agent. An Agent that
 * keeps no key yet takes the key that the agent presents; the caller saves the Agent.
 */
public class AgentSocketChannel extends BaseSocketWorkerChannel
{
	private static final Logger logger = LoggerFactory.getLogger(AgentSocketChannel.class);

	@I18NMessage("Agent {0} could not prove that it holds the key kept for it")
	public static final String AGENT_KEY_REFUSED = "Errors.Main.agent-key-refused";

	@I18NMessage("Protocol error, expected authentication from agent {0}")
	public static final String PROTOCOL_ERROR_EXPECTED_AUTHENTICATION = "Errors.Main.protocol-error-expected-authentication";

	@I18NMessage("Agent {0}: {1}")
	public static final String AGENT_LOG_MESSAGE = "Messages.Main.agent-log-message";

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	private static final int NONCE_SIZE = 32;

	private final Agent agent;

	/**
	 * Remains Unknown until an authentication succeeds; a failed open leaves the value from the
	 * previous successful one.
	 */
	private CommonProto.SystemVersionInfo.OsFlags osFlags = CommonProto.SystemVersionInfo.OsFlags.Unknown;

	public AgentSocketChannel(Agent agent)
	{
		super(agent.getHostname(), agent.getPortNumber());
		this.agent = agent;
	}

	/**
	 * Connects and authenticates; a connection whose agent is refused is closed.
	 */
	@Override
	public void open() throws AgentWorkerException {
		super.open();
		try {
			authenticate();
		} catch (IOException e) {
			// Closed so that a connection whose agent was not verified is not left open; a failure
			// to close is only logged, so the original error is the one thrown.
			closeAfterFailure();
			throw new AgentWorkerException(e, SOCKET_CHANNEL_IO_ERROR_MESSAGE, e.getLocalizedMessage());
		} catch (InterruptedException e) {
			closeAfterFailure();
			// Restores the interrupt flag, which catching InterruptedException clears, so callers
			// still see the interruption.
			Thread.currentThread().interrupt();
			throw new AgentWorkerException(e, SOCKET_CHANNEL_IO_ERROR_MESSAGE, e.getLocalizedMessage());
		} catch (AgentWorkerException e) {
			closeAfterFailure();
			throw e;
		}
	}

	/**
	 * The operating system the agent reported when the channel was last opened.
	 */
	public CommonProto.SystemVersionInfo.OsFlags getOsFlags() {
		return osFlags;
	}

	private void authenticate() throws IOException, InterruptedException, AgentWorkerException {
		final byte[] nonce = new byte[NONCE_SIZE];
		// A new nonce for each connection means a signature taken from an earlier connection does
		// not verify.
		new SecureRandom().nextBytes(nonce);
		write(MasterProto.MasterMessage.newBuilder()
				.setAuthChallenge(MasterProto.AuthChallenge.newBuilder().setNonce(ByteString.copyFrom(nonce)))
				.build());

		// The very first reply must be the AuthResponse; anything else fails with
		// PROTOCOL_ERROR_EXPECTED_AUTHENTICATION.
		final MasterProto.MasterMessage reply = read();
		if (!reply.hasAuthResponse())
			throw new AgentWorkerException(PROTOCOL_ERROR_EXPECTED_AUTHENTICATION, getHost());
		final MasterProto.AuthResponse auth = reply.getAuthResponse();

		final boolean kept = agent.hasPublicKey();
		// With a stored key, the key the agent presents is ignored. Without one, the signature
		// proves only that the agent holds the key it presents, and that key is then adopted.
		final BigInteger modulus = kept ? agent.getModulus() : new BigInteger(auth.getModulus().toByteArray());
		final Long exponent = kept ? agent.getPublicExponent() : Long.valueOf(auth.getPublicExponent());
		try {
			final PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(exponent)));
			final Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(key);
			verifier.update(nonce);
			if (!verifier.verify(auth.getSignature().toByteArray()))
				throw new AgentWorkerException(AGENT_KEY_REFUSED, getHost());
		} catch (GeneralSecurityException e) {
			throw new AgentWorkerException(e, AGENT_KEY_REFUSED, getHost());
		}

		// The key is stored only after the signature has verified, so a refused agent leaves the
		// Agent unchanged.
		if (!kept) {
			agent.setModulus(modulus);
			agent.setPublicExponent(exponent);
		}
		osFlags = auth.getSystemVersionInfo().getOsFlags();
	}

	private void closeAfterFailure() {
		try {
			close();
		} catch (IOException e) {
			logger.warn(e, SOCKET_CHANNEL_IO_ERROR_MESSAGE, e.getLocalizedMessage());
		}
	}

	@Override
	void logAgentMessage(CommonProto.LogMessage m) {
		logger.info(AGENT_LOG_MESSAGE, getHost(), m.getText());
	}
}

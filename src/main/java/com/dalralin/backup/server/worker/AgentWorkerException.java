/*
 * Carries a failed agent exchange as a WorkerException, holding a message key with its arguments
 * and optionally the cause, so handlers of WorkerException also catch it.
 */
package com.dalralin.backup.server.worker;

import java.io.Serializable;

/**
 * A worker's exchange with an agent failed: the connection, the agent's answer or the protocol.
 */
public class AgentWorkerException extends WorkerException {
	private static final long serialVersionUID = 1L;

	public AgentWorkerException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public AgentWorkerException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}

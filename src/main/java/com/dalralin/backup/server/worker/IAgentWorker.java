/*
 * Defines what each agent worker provides to whatever drives it over an AgentChannel.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.MasterProto;

/**
 * A worker that runs one request against an agent: fire() sends it, and each message the agent
 * sends back goes to acceptMessage until the state is ERROR or SUCCESS.
 */
public interface IAgentWorker {
	public enum WorkerState {
		/** Not finished: the request is to be sent or the agent's answer is awaited. */
		RUNNING,
		ERROR,
		SUCCESS
	}

	public void fire() throws AgentWorkerException, InterruptedException;

	/**
	 * The workers shown set ERROR before any check here that can throw, so a rejected reply leaves
	 * the state ERROR.
	 */
	public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException, InterruptedException;

	public WorkerState getWorkerState();

	/**
	 * Whether the request may only go over a channel on which the agent has proved its key.
	 */
	public boolean requiresAuthentication();
}

/*
 * Sends a GetDevices request to the agent and keeps the DeviceList it answers with; any other
 * reply ends the worker in ERROR.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

/**
 * Asks the agent for the devices of its machine.
 */
public class AgentGetDevicesWorker extends BasicAgentWorker
{
	private WorkerState state = WorkerState.RUNNING;

	private DeviceProto.DeviceList devices = null;

	public AgentGetDevicesWorker(TaskExecutionContext ctx, AgentChannel channel)
	{
		super(ctx, channel);
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {
		setVerboseRunningStatus(WAITING_FOR_RESPONSE_FROM_AGENT);
		_channel.send(MasterProto.MasterMessage.newBuilder()
				.setGetDevices(MasterProto.GetDevices.getDefaultInstance()).build());
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException {
		if (msg.hasDeviceList()) {
			devices = msg.getDeviceList();
			state = WorkerState.SUCCESS;
			return;
		}
		// ERROR is set before the handlers run, so it stands if either of them throws. A command
		// response goes first to handleUnExpectedCommandResponse, and every message that is not a
		// list then reaches unrecognizedMessageException.
		state = WorkerState.ERROR;
		if (msg.hasCommandResponse())
			handleUnExpectedCommandResponse(msg);
		unrecognizedMessageException();
	}

	@Override
	public WorkerState getWorkerState() {
		return state;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}

	/**
	 * The agent's device list, or null until the worker has succeeded.
	 */
	public DeviceProto.DeviceList getDevices() {
		return devices;
	}
}

/*
 * Sends a teardown request naming the instance id and treats a REQUEST_FINISHED command response
 * as success. The worker state moves from RUNNING to SUCCESS or ERROR on the first reply.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.AgentChannel;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.BasicAgentWorker;

import java.util.UUID;

/**
 * Has the agent stop the temporary MySQL instance that MySQLInstanceSetupWorker started.
 */
public class MySQLTeardownInstanceWorker extends BasicAgentWorker
{
	private final UUID instanceID;

	private WorkerState state = WorkerState.RUNNING;

	public MySQLTeardownInstanceWorker(TaskExecutionContext ctx, AgentChannel channel, UUID instanceID)
	{
		super(ctx, channel);
		this.instanceID = instanceID;
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {
		setVerboseRunningStatus(WAITING_FOR_RESPONSE_FROM_AGENT);
		// The id is sent in its string form, the same form the setup worker parses, so instanceID
		// must not be null.
		_channel.send(MasterProto.MasterMessage.newBuilder().setMysqlInstanceTeardown(
				MasterProto.MySQLInstance.newBuilder().setInstanceId(instanceID.toString())).build());
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException {
		// ERROR holds unless the check below returns normally, so any exception it throws leaves
		// the worker failed.
		state = WorkerState.ERROR;
		exceptionIfNotExpectedCommandResponse(msg, CommonProto.CommandResponse.eResponse.REQUEST_FINISHED);
		state = WorkerState.SUCCESS;
	}

	@Override
	public WorkerState getWorkerState() {
		return state;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}
}

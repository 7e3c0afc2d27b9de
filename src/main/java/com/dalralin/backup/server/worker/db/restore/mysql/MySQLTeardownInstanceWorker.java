package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.AgentChannel;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.BaseSocketWorkerChannel;
import com.dalralin.backup.server.worker.BasicAgentWorker;

import java.io.IOException;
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
		try {
			_channel.write(MasterProto.MasterMessage.newBuilder().setMysqlInstanceTeardown(
					MasterProto.MySQLInstance.newBuilder().setInstanceId(instanceID.toString())).build());
		} catch (IOException e) {
			state = WorkerState.ERROR;
			throw new AgentWorkerException(e, BaseSocketWorkerChannel.SOCKET_CHANNEL_IO_ERROR_MESSAGE, e.getLocalizedMessage());
		}
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException {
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

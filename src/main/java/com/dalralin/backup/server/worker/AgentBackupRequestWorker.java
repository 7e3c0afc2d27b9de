/*
 * Sends one backup request for a device, in the spec's mode, to the agent and waits for a single
 * reply. fire sends the request; acceptMessage stores a BackupRequestReply and marks success, or
 * marks error on any other message; the getters then read from the stored reply.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the agent to prepare the backup of one device. Its answer tells the new session key, the
 * file system's block counts, whether the backup needs the block checksums (no change tracking)
 * and which paths the agent leaves out by default.
 */
public class AgentBackupRequestWorker extends BasicAgentWorker
{
	private final BackupProto.BackupRequest.BackupMode mode;
	private final AgentBackupSpec spec;

	private WorkerState state = WorkerState.RUNNING;
	/**
	 * Starts as the default instance, so getters called before a reply arrives give protobuf
	 * defaults: an empty list, an empty key, zero counts and false.
	 */
	private BackupProto.BackupRequestReply reply = BackupProto.BackupRequestReply.getDefaultInstance();

	public AgentBackupRequestWorker(TaskExecutionContext ctx, AgentChannel channel, BackupProto.BackupRequest.BackupMode mode,
			AgentBackupSpec spec, DataProtectionPolicyDeviceStats deviceStats)
	{
		super(ctx, channel);
		this.mode = mode;
		this.spec = spec;
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {
		setVerboseRunningStatus(WAITING_FOR_AGENT_TO_ACCEPT_REQUEST);
		_channel.send(MasterProto.MasterMessage.newBuilder().setBackupRequest(
				BackupProto.BackupRequest.newBuilder().setMode(mode).setDeviceId(spec.getDeviceID())).build());
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException {
		if (msg.hasBackupRequestReply()) {
			reply = msg.getBackupRequestReply();
			state = WorkerState.SUCCESS;
			return;
		}
		// The state is set to ERROR before the helper calls, so it stays ERROR whatever they do.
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

	public List<String> getDefaultPathsExcluded() {
		// Copied into a new ArrayList, so the caller gets a list it can change.
		return new ArrayList<String>(reply.getDefaultPathsExcludedList());
	}

	public byte[] getNewSessionKey() {
		return reply.getNewSessionKey().toByteArray();
	}

	public long getFileSystemNumBlocks() {
		return reply.getFsNumBlocks();
	}

	public long getFileSystemNumAllocatedBlocks() {
		return reply.getFsNumAllocatedBlocks();
	}

	public boolean getNeedMd5s() {
		return reply.getNeedMd5S();
	}
}

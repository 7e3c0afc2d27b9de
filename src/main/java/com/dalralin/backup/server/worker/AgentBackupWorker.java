/*
 * Drives one device's backup over an agent channel. fire sends the BackupRequest with the mode and
 * the spec's device ID. Each block message the agent sends back goes from acceptMessage to
 * writeBlock; any other message must be the REQUEST_FINISHED response, which flushes the last
 * pending extent and ends the worker in SUCCESS. writeBlock and acceptMessage share extentStart
 * and extentLength, the run of blocks not yet recorded.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPoint2;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import mazz.i18n.annotation.I18NMessage;

/**
 * Has the agent stream the blocks of one device, after AgentBackupRequestWorker prepared it, and
 * writes them into the new recovery point. A block whose MD5 sum equals the one it had in the
 * device's last recovery point is left out; the blocks received are recorded as allocated.
 */
public class AgentBackupWorker extends BasicAgentWorker
{
	@I18NMessage("Could not write block {0} to the recovery point")
	public static final String COULD_NOT_WRITE_BLOCK = "Errors.Main.could-not-write-block";

	private final BackupProto.BackupRequest.BackupMode mode;
	private final AgentBackupSpec spec;
	private final RecoveryPoint2 writer;
	private final RecoveryPointReader lastReader;

	private WorkerState state = WorkerState.RUNNING;

	/** The run of consecutive blocks received that is not yet recorded as allocated. */
	private long extentStart = 0;
	private long extentLength = 0;

	public AgentBackupWorker(TaskExecutionContext ctx, AgentChannel channel, BackupProto.BackupRequest.BackupMode mode,
			AgentBackupSpec spec, RecoveryPoint2 writer, RecoveryPointReader lastReader,
			DataProtectionPolicyDeviceStats deviceStats)
	{
		super(ctx, channel);
		this.mode = mode;
		this.spec = spec;
		this.writer = writer;
		this.lastReader = lastReader;
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {
		setVerboseRunningStatus(WAITING_FOR_RESPONSE_FROM_AGENT);
		_channel.send(MasterProto.MasterMessage.newBuilder().setBackupStart(
				BackupProto.BackupRequest.newBuilder().setMode(mode).setDeviceId(spec.getDeviceID())).build());
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException {
		// Stays -1 when the failure does not come from a block message, such as the final extent
		// flush; it fills the error message.
		long blockNumber = -1;
		try {
			if (msg.hasBlock()) {
				blockNumber = msg.getBlock().getBlockNumber();
				writeBlock(blockNumber, msg.getBlock().getData().toByteArray());
				return;
			}
			// Set before the check so that a response other than REQUEST_FINISHED leaves the
			// worker in ERROR; SUCCESS comes only after the last extent is recorded.
			state = WorkerState.ERROR;
			exceptionIfNotExpectedCommandResponse(msg, CommonProto.CommandResponse.eResponse.REQUEST_FINISHED);
			// Records the run still open after the last block; without it the final blocks would
			// never be marked allocated.
			if (extentLength > 0)
				writer.addAllocatedExtent(extentStart, extentLength);
			state = WorkerState.SUCCESS;
		} catch (BlockStoreException e) {
			state = WorkerState.ERROR;
			throw new AgentWorkerException(e, COULD_NOT_WRITE_BLOCK, blockNumber);
		}
	}

	private void writeBlock(long blockNumber, byte[] data) throws BlockStoreException {
		final byte[] sum;
		try {
			sum = MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
		// The block is stored unless the earlier recovery point holds the same MD5 at the same
		// number; a block at or past the earlier point's block count is always stored, e.g. block
		// 100 when it had 100 blocks.
		if (lastReader == null || blockNumber >= lastReader.getTotalBlockCount()
				|| !Arrays.equals(sum, lastReader.readBlockSum(blockNumber)))
			writer.writeBlock(blockNumber, data, sum);

		// Skipped blocks still extend the run. For blocks 5, 6, 7 then 10: at 10 the run (5, 3) is
		// recorded and a new run (10, 1) begins, which acceptMessage records at the end.
		if (extentLength > 0 && blockNumber != extentStart + extentLength) {
			writer.addAllocatedExtent(extentStart, extentLength);
			extentLength = 0;
		}
		if (extentLength == 0)
			extentStart = blockNumber;
		extentLength++;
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

/*
 * Merges one recovery point out of a disk safe. run marks the MergedRecoveryPoint MERGING, opens
 * the recovery point for deleting and has each member's block store delete its part. It then asks
 * the disk safe metadata to clean the recovery point up. The finally block closes the recovery
 * point and sets MERGED or FAILED.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreId;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreManager;
import com.dalralin.backup.server.disksafe.blockstore.BlockStores;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointState;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import mazz.i18n.annotation.I18NMessage;

/**
 * Merges a recovery point away: each device's block store deletes it, keeping the blocks that the
 * next recovery point still needs, and the disk safe then removes the emptied recovery point. The
 * merged recovery point's state ends MERGED or FAILED.
 */
public class MergeRecoveryPointWorker extends BaseWorker
{
	@I18NMessage("Could not merge recovery point {0}")
	public static final String COULD_NOT_MERGE_RECOVERY_POINT = "Errors.Main.could-not-merge-recovery-point";

	private final DiskSafeMetaData dsmd;
	private final MergedRecoveryPoint mergedRecoveryPoint;

	public MergeRecoveryPointWorker(TaskExecutionContext ctx, DiskSafeMetaData dsmd, MergedRecoveryPoint mergedRecoveryPoint)
	{
		super(ctx);
		this.dsmd = dsmd;
		this.mergedRecoveryPoint = mergedRecoveryPoint;
	}

	@Override
	public void run() throws WorkerException, InterruptedException {
		// The recovery point is named by the merged entry's ID; the same ID fills the error
		// message.
		final Long rpID = mergedRecoveryPoint.getId().getRecoveryPointId();
		final BlockStoreManager manager = BlockStores.getInstance();
		boolean merged = false;
		RecoveryPoint rp = null;
		mergedRecoveryPoint.setState(MergedRecoveryPointState.MERGING);
		try {
			rp = dsmd.openRecoveryPointForDeleting(rpID);
			for (RecoveryPointMembership member : rp.getRecoveryPointMemberships()) {
				checkInterrupt();
				// The clean-up below drops a deleting member once its block store no longer has it.
				member.setState(RecoveryPointMembership.MemberState.DELETING);
				// A member whose block store file is gone has nothing to delete but stays
				// DELETING.
				final BlockStoreId bsID = new BlockStoreId(dsmd.getDiskSafePath(), member.getUniqueID());
				if (!BlockStores.getFileForBlockStore(bsID).exists())
					continue;
				final BlockStore bs = manager.getBlockStore(bsID);
				try {
					// Hands checkInterrupt to the block store's deletion as a callback.
					bs.deleteRecoveryPoint(member.getBlockStoreRPID(), null, this::checkInterrupt, null);
				} finally {
					// Returned in finally so the manager gets the store back even when the
					// deletion throws.
					manager.returnBlockStore(bsID, bs);
				}
			}
			// Runs only after every member's block store has been processed.
			dsmd.cleanupRecoveryPoint(rpID, true);
			merged = true;
		} catch (MetaDataException e) {
			throw new WorkerException(e, COULD_NOT_MERGE_RECOVERY_POINT, rpID);
		} catch (BlockStoreException e) {
			throw new WorkerException(e, COULD_NOT_MERGE_RECOVERY_POINT, rpID);
		} finally {
			if (rp != null)
				rp.close();
			// merged is set only after the cleanup returns, so an interruption, a metadata or
			// block store error, or any other exception leaves FAILED.
			mergedRecoveryPoint.setState(merged ? MergedRecoveryPointState.MERGED : MergedRecoveryPointState.FAILED);
		}
	}
}

/*
 * Merges a given set of recovery points: reads their ids from the task data, opens the disk safe,
 * records its encryption type, compression type and level plus the id list on the context, saves
 * the context, and then hands the ids to doMerge.
 */
package com.dalralin.backup.server.task;

import java.util.ArrayList;
import java.util.List;

import com.dalralin.backup.server.om.entity.MergeRecoveryPointsTaskExecutionContext;
import com.dalralin.backup.server.om.entity.MergeTaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

/**
 * Merges the recovery points whose ids DiskSafeFacade.mergeRecoveryPoints keeps under
 * "recoveryPointIDs", through BaseMergeTask, with the disk safe's encryption and compression
 * recorded on the context as a policy run records them.
 */
public class MergeRecoveryPointsTask extends BaseMergeTask {
	private static final long serialVersionUID = 1L;

	public MergeRecoveryPointsTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	@SuppressWarnings("unchecked")
	public void run() throws InterruptedException {
		setUp();
		// Copied, so doMerge works on a list of its own rather than the one in the task data.
		List<Long> recoveryPointIds = new ArrayList<Long>((List<Long>) diskSafeTaskInstance.getData()
				.get(MergeTaskExecutionContext.RECOVERY_POINT_IDS_KEY).getData());
		// On failure run returns before the try, so returnDiskSafe is never called for a disk safe
		// that was not opened.
		if (!openDiskSafe()) {
			return;
		}
		try {
			ctx.addContextData(MergeRecoveryPointsTaskExecutionContext.ENCRYPTION_TYPE_KEY, dsmd.getEncryptionType());
			ctx.addContextData(MergeRecoveryPointsTaskExecutionContext.COMPRESSION_TYPE_KEY, dsmd.getCompType());
			ctx.addContextData(MergeRecoveryPointsTaskExecutionContext.COMPRESSION_LEVEL_KEY, Integer.valueOf(dsmd.getCompLevel()));
			ctx.addContextData(MergeTaskExecutionContext.RECOVERY_POINT_IDS_KEY, new ArrayList<Long>(recoveryPointIds));
			// Saved before merging, so the recorded values are stored even if doMerge fails.
			saveTaskExecutionContext();
			doMerge(recoveryPointIds);
		} finally {
			returnDiskSafe();
		}
	}
}

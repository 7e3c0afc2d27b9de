/*
 * Runs one file restore: opens the disk safe and the spec's recovery point, optionally estimates
 * the restore size, connects to the agent, then restores the files with AgentRestoreFilesWorker
 * while a FileRestoreStats times each phase. The nested try blocks fix the cleanup order on every
 * exit, early returns and exceptions included: the recovery point is closed first, then the stats
 * are ended and stored on the context, the disk safe is returned and the connection is closed.
 */
package com.dalralin.backup.server.task;

import mazz.i18n.annotation.I18NMessage;

import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.AgentRestoreFilesWorker;
import com.dalralin.backup.server.worker.EstimateFileRestoreSizeWorker;
import com.dalralin.backup.server.worker.WorkerException;

/**
 * Restores the files that its spec (kept under "fileRestoreSpec") names from a recovery point of
 * the disk safe to the agent, as DatabaseRestoreTask.restoreFiles does; its statistics are kept
 * under "fileRestoreStats".
 */
public class FileRestoreTask extends BaseDiskSafeTask {
	private static final long serialVersionUID = 1L;

	@I18NMessage("Could not restore files")
	public static final String COULD_NOT_RESTORE_FILES_ALERT = "Alerts.Main.could-not-restore-files";
	@I18NMessage("Could not open recovery point #{0}")
	public static final String COULD_NOT_OPEN_RECOVERY_POINT = "Errors.Main.restore-could-not-open-recovery-point";
	@I18NMessage("Failed to restore files")
	public static final String FAILED_TO_RESTORE_FILES = "Errors.Main.failed-to-restore-files";
	@I18NMessage("Restoring files from recovery point #{0}")
	public static final String RESTORING_FILES = "Messages.Main.restoring-files";

	public FileRestoreTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	public void run() throws InterruptedException {
		setUp();
		// The data under this key must be a FileRestoreSpec, or the cast throws before any timing
		// starts.
		FileRestoreSpec spec = (FileRestoreSpec) diskSafeTaskInstance.getData().get("fileRestoreSpec").getData();
		FileRestoreStats stats = new FileRestoreStats(ctx.getId());
		stats.startTiming();
		try {
			if (!openDiskSafe()) {
				return;
			}
			RecoveryPoint recoveryPoint = null;
			try {
				recoveryPoint = dsmd.openRecoveryPointForReading(spec.getRecoveryPointID());
				// The estimate runs before connecting, so it needs only the recovery point; its
				// counts go into the stats.
				if (spec.getEstimateRestoreSize()) {
					stats.startedEstimate();
					EstimateFileRestoreSizeWorker estimateWorker = new EstimateFileRestoreSizeWorker(ctx, spec, recoveryPoint);
					estimateWorker.run();
					stats.setEstimatedObjectCount(estimateWorker.getObjectsProcessed());
					stats.setEstimatedRestoreSize(estimateWorker.getEstimatedRestoreSize());
					stats.finishedEstimate();
				}
				// Checked between the estimate and the connection, so a cancel does not open an
				// agent connection.
				checkInterrupt();
				if (!connectAndAuthenticate()) {
					return;
				}
				// Set on the spec before the worker is built, so the spec carries the OS the
				// worker is told about.
				boolean windows = osFlags == CommonProto.SystemVersionInfo.OsFlags.Windows;
				spec.setWindows(windows);
				setRunningStatusAndLogInfo(RESTORING_FILES, spec.getRecoveryPointID());
				stats.startedTransfer();
				new AgentRestoreFilesWorker(ctx, spec, stats, channel, windows, recoveryPoint).run();
				stats.finishedTransfer();
			} catch (MetaDataException e) {
				alertErrorWithException(e, COULD_NOT_RESTORE_FILES_ALERT, COULD_NOT_OPEN_RECOVERY_POINT, spec.getRecoveryPointID());
			} catch (WorkerException e) {
				alertErrorWithException(e, COULD_NOT_RESTORE_FILES_ALERT, FAILED_TO_RESTORE_FILES);
			} finally {
				if (recoveryPoint != null) {
					recoveryPoint.close();
				}
			}
		} finally {
			stats.endTiming();
			ctx.addContextData("fileRestoreStats", stats);
			returnDiskSafe();
			closeConnection();
		}
	}
}

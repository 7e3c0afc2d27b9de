/*
 * Walks each source path of a FileRestoreSpec through the recovery point, prefixed by the base
 * path's tokens, and recurses into directories. Every object opened adds one to objectsProcessed.
 * Only non-directories add their inode size to estimatedRestoreSize, and the getters read these
 * totals after run.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.FileRestoreSpec;

import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

/**
 * Counts the files and directories that a file restore would write, and their bytes, by walking
 * the restore's source paths in the recovery point.
 */
public class EstimateFileRestoreSizeWorker extends BaseWorker
{
	@I18NMessage("Could not read {0} in the recovery point")
	public static final String COULD_NOT_READ_PATH = "Errors.Main.could-not-read-path-in-recovery-point";

	private final FileRestoreSpec spec;
	private final RecoveryPoint recoveryPoint;

	private long objectsProcessed = 0;
	private long estimatedRestoreSize = 0;

	public EstimateFileRestoreSizeWorker(TaskExecutionContext ctx, FileRestoreSpec spec, RecoveryPoint recoveryPoint)
	{
		super(ctx);
		this.spec = spec;
		this.recoveryPoint = recoveryPoint;
	}

	@Override
	public void run() throws WorkerException, InterruptedException {
		for (List<String> source : spec.getSourceToDestPaths().keySet()) {
			final List<String> path = new ArrayList<String>(RecoveryPoint.tokenizePath(spec.getBasePath()));
			path.addAll(source);
			count(path);
		}
	}

	private void count(List<String> path) throws WorkerException, InterruptedException {
		// Checked once per object, so a large tree can be interrupted partway through.
		checkInterrupt();
		final FsObject object;
		try {
			object = recoveryPoint.openFSObject(path);
		} catch (MetaDataException e) {
			// A path that cannot be opened stops the whole estimate; the counts gathered so far
			// are kept.
			throw new WorkerException(e, COULD_NOT_READ_PATH, String.join("/", path));
		}
		objectsProcessed++;
		// For example, a directory holding files of 100 and 50 bytes gives 3 objects and 150
		// bytes; directories add no bytes.
		if (!(object instanceof Directory)) {
			estimatedRestoreSize += object.getInode().getSize();
			return;
		}
		for (String name : ((Directory) object).getInodePtrMap().keySet()) {
			final List<String> child = new ArrayList<String>(path);
			child.add(name);
			count(child);
		}
	}

	public long getObjectsProcessed() {
		return objectsProcessed;
	}

	public long getEstimatedRestoreSize() {
		return estimatedRestoreSize;
	}
}

/*
 * Restores directories from a recovery point through an agent in three stages. run walks every
 * source path (the base path's tokens followed by the source's tokens) in the recovery point and
 * fills directories with the matching destination paths before the channel work starts. fire sends
 * the RestoreFilesRequest with the destination root and the overwrite flag. acceptMessage answers
 * the agent's REQUEST_OK by sending every collected directory, and it records the agent's final
 * response against each of them.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreStats;

import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

/**
 * Restores files of a recovery point to the agent: each source path of the spec (below its base
 * path) goes to its destination path, under the alternate location when the spec says so, else
 * under the agent's root. Directories are walked; the agent writes what it is sent, and its answer
 * is recorded as each path's outcome (a RestoredFile of the task's context).
 */
public class AgentRestoreFilesWorker extends BasicAgentWorker
{
	@I18NMessage("The file system reader cannot read the contents of {0}")
	public static final String FILE_CONTENTS_NOT_READABLE = "Errors.Main.file-contents-not-readable";

	@I18NMessage("Could not save the restored file {0}")
	public static final String COULD_NOT_SAVE_RESTORED_FILE = "Errors.Main.could-not-save-restored-file";

	private final FileRestoreSpec spec;
	private final FileRestoreStats stats;
	/**
	 * Chooses backslash or slash as the separator, both when joining destination paths and for the
	 * root that is sent when no alternate location is used.
	 */
	private final boolean windows;
	private final RecoveryPoint recoveryPoint;

	/** The directories to make on the agent, as paths below the destination, in walking order. */
	private final List<String> directories = new ArrayList<String>();

	private WorkerState state = WorkerState.RUNNING;

	public AgentRestoreFilesWorker(TaskExecutionContext ctx, FileRestoreSpec spec, FileRestoreStats stats,
			AgentChannel channel, boolean windows, RecoveryPoint recoveryPoint)
	{
		super(ctx, channel);
		this.spec = spec;
		this.stats = stats;
		this.windows = windows;
		this.recoveryPoint = recoveryPoint;
	}

	/**
	 * Walks the sources in the recovery point first, so that a path it cannot read fails the
	 * restore before the agent is asked.
	 */
	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		// For example, if the base path tokenizes to [home, ann] and the source is [docs], the
		// walk starts at [home, ann, docs] with that source's destination list.
		for (List<String> source : spec.getSourceToDestPaths().keySet()) {
			final List<String> path = new ArrayList<String>(RecoveryPoint.tokenizePath(spec.getBasePath()));
			path.addAll(source);
			walk(path, spec.getSourceToDestPaths().get(source));
		}
		super.run();
	}

	private void walk(List<String> path, List<String> dest) throws AgentWorkerException, InterruptedException {
		checkInterrupt();
		final FsObject object;
		try {
			object = recoveryPoint.openFSObject(path);
		} catch (MetaDataException e) {
			throw new AgentWorkerException(e, EstimateFileRestoreSizeWorker.COULD_NOT_READ_PATH, String.join("/", path));
		}
		// Every object reached must open as a Directory; anything else stops the walk, and with it
		// the whole restore, with FILE_CONTENTS_NOT_READABLE.
		if (!(object instanceof Directory))
			throw new AgentWorkerException(FILE_CONTENTS_NOT_READABLE, String.join("/", path));
		// Added before its children, so a parent precedes its subdirectories in the list and in
		// what the agent is sent. For example, destination [restore, docs] with child x gives
		// restore/docs and then restore/docs/x, with backslashes on Windows.
		directories.add(String.join(windows ? "\\" : "/", dest));
		for (String name : ((Directory) object).getInodePtrMap().keySet()) {
			final List<String> childPath = new ArrayList<String>(path);
			childPath.add(name);
			final List<String> childDest = new ArrayList<String>(dest);
			childDest.add(name);
			walk(childPath, childDest);
		}
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {
		setVerboseRunningStatus(WAITING_FOR_AGENT_TO_ACCEPT_REQUEST);
		// Without an alternate location the destination is the root of the agent's file system.
		_channel.send(MasterProto.MasterMessage.newBuilder().setRestoreFiles(BackupProto.RestoreFilesRequest.newBuilder()
				.setDestinationPath(spec.getUseAlternateLocation() ? spec.getAlternateLocation() : (windows ? "\\" : "/"))
				.setOverwriteExisting(spec.getOverWriteExisting())).build());
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException, InterruptedException {
		if (msg.hasCommandResponse() && msg.getCommandResponse().getResponse() == CommonProto.CommandResponse.eResponse.REQUEST_OK) {
			setVerboseRunningStatus(WAITING_FOR_RESPONSE_FROM_AGENT);
			// Each directory goes as its own FileData flagged as a directory, in walking order,
			// followed by an empty FileData with no fields set.
			for (String directory : directories)
				_channel.send(MasterProto.MasterMessage.newBuilder().setFileData(
						BackupProto.FileData.newBuilder().setPath(directory).setDirectory(true)).build());
			_channel.send(MasterProto.MasterMessage.newBuilder().setFileData(BackupProto.FileData.getDefaultInstance()).build());
			return;
		}
		// Any reply other than REQUEST_OK ends the exchange; ERROR is set first so it stands if
		// the check below throws.
		state = WorkerState.ERROR;
		// The agent's answer is the outcome of each path it was sent.
		if (ctx != null && msg.hasCommandResponse())
			for (String directory : directories)
				try {
					// Every directory gets the same outcome, true only for REQUEST_FINISHED. A
					// failed save is logged and the remaining directories are still saved.
					// Outcomes are stored before the check, so a failed restore is recorded too.
					EntityManagerFacade.persist(new RestoredFile(ctx, directory,
							msg.getCommandResponse().getResponse() == CommonProto.CommandResponse.eResponse.REQUEST_FINISHED));
				} catch (PersistenceException e) {
					logErrorException(e, COULD_NOT_SAVE_RESTORED_FILE, directory);
				}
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

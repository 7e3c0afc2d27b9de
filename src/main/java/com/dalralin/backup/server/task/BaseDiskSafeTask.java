/*
 * Lays the groundwork for tasks that work on a disk safe through an agent. setUp picks the disk
 * safe instance, its disk safe pointer and the agent. openDiskSafe and returnDiskSafe borrow and
 * hand back the disk safe metadata held in dsmd. connectAndAuthenticate and closeConnection open
 * and close the channel to the agent. The open and connect steps check for a stop request first
 * and report failures as alerts that return false, so a subclass runs them in order and stops on
 * false.
 */
package com.dalralin.backup.server.task;

import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.AgentChannel;
import com.dalralin.backup.server.worker.AgentSocketChannel;
import com.dalralin.backup.server.worker.AgentWorkerException;

/**
 * A task that works on the disk safe of its task instance for the instance's agent: it opens the
 * disk safe and returns it, and connects to the agent, which authenticates, and closes the
 * connection.
 */
public abstract class BaseDiskSafeTask extends BaseTask {
	private static final long serialVersionUID = 1L;

	/**
	 * Each key is paired with its English default text. Where a text has {0} and {1}, the calls
	 * below fill them from their arguments, such as hostname and port.
	 */
	@I18NMessage("Could not open disk safe")
	public static final String COULD_NOT_OPEN_DISK_SAFE_ALERT = "Alerts.Main.could-not-open-disk-safe";
	@I18NMessage("Could not open disk safe at {0}")
	public static final String COULD_NOT_OPEN_DISK_SAFE = "Errors.Main.task-could-not-open-disk-safe";
	@I18NMessage("Disk safe at {0} is closed")
	public static final String DISK_SAFE_IS_CLOSED = "Errors.Main.task-disk-safe-is-closed";
	@I18NMessage("Could not connect to agent")
	public static final String COULD_NOT_CONNECT_TO_AGENT_ALERT = "Alerts.Main.could-not-connect-to-agent";
	@I18NMessage("Could not connect to agent {0}:{1}")
	public static final String COULD_NOT_CONNECT_TO_AGENT = "Errors.Main.could-not-connect-to-agent";
	@I18NMessage("The task has no agent")
	public static final String TASK_HAS_NO_AGENT = "Errors.Main.task-has-no-agent";
	@I18NMessage("Connecting to agent {0}:{1}")
	public static final String CONNECTING_TO_AGENT = "Messages.Main.connecting-to-agent";
	@I18NMessage("Could not save the key of agent {0}")
	public static final String COULD_NOT_SAVE_AGENT_KEY = "Errors.Main.could-not-save-agent-key";
	@I18NMessage("Could not close the connection to agent {0}")
	public static final String COULD_NOT_CLOSE_CONNECTION = "Errors.Main.could-not-close-connection-to-agent";

	/**
	 * Stays null until openDiskSafe succeeds, and goes back to null after returnDiskSafe.
	 */
	protected DiskSafeMetaData dsmd = null;
	/**
	 * Set only after the socket opens, so it stays null when connecting fails.
	 */
	protected AgentChannel channel = null;
	protected Agent agent = null;
	protected DiskSafePointer diskSafePointer = null;
	protected DiskSafeTaskInstance diskSafeTaskInstance = null;
	/**
	 * Unknown until connectAndAuthenticate reads the agent's OS flags from the opened channel.
	 */
	protected CommonProto.SystemVersionInfo.OsFlags osFlags = CommonProto.SystemVersionInfo.OsFlags.Unknown;

	public BaseDiskSafeTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	/**
	 * Takes the task instance, its disk safe pointer and the agent (the context's, else the
	 * instance's).
	 */
	@Override
	protected void setUp() {
		super.setUp();
		// The cast throws ClassCastException when the context's task instance is not a
		// DiskSafeTaskInstance.
		diskSafeTaskInstance = (DiskSafeTaskInstance) ctx.getTaskInstance();
		diskSafePointer = diskSafeTaskInstance.getDiskSafePointer();
		// An agent given on the context takes precedence over the one stored on the instance.
		agent = ctx.getAgent() != null ? ctx.getAgent() : diskSafeTaskInstance.getAgent();
	}

	/**
	 * Opens the disk safe into dsmd; false, with an alert, when it is closed or cannot be opened.
	 */
	protected boolean openDiskSafe() throws InterruptedException {
		// A stop or kill that has already been requested throws here, before any disk safe is
		// opened.
		checkInterrupt();
		// A null open flag is treated as closed.
		if (!Boolean.TRUE.equals(diskSafePointer.getOpen())) {
			alertError(COULD_NOT_OPEN_DISK_SAFE_ALERT, DISK_SAFE_IS_CLOSED, diskSafePointer.getFullDiskSafePath());
			return false;
		}
		try {
			dsmd = DiskSafeManager.getInstance().openDiskSafe(diskSafePointer.getDiskSafeFile());
			return true;
		} catch (MetaDataException e) {
			alertErrorWithException(e, COULD_NOT_OPEN_DISK_SAFE_ALERT, COULD_NOT_OPEN_DISK_SAFE, diskSafePointer.getFullDiskSafePath());
			return false;
		}
	}

	protected void returnDiskSafe() {
		// The null check makes a second call, or a call after a failed open, do nothing. Clearing
		// dsmd keeps the same metadata from being returned twice.
		if (dsmd != null) {
			DiskSafeManager.getInstance().returnDiskSafe(diskSafePointer.getDiskSafeFile(), dsmd);
			dsmd = null;
		}
	}

	/**
	 * Opens an authenticated channel to the agent and learns its operating system; false, with an
	 * alert, when that fails. The key that an agent without a kept key presents is saved.
	 */
	protected boolean connectAndAuthenticate() throws InterruptedException {
		checkInterrupt();
		if (agent == null) {
			alertError(COULD_NOT_CONNECT_TO_AGENT_ALERT, TASK_HAS_NO_AGENT);
			return false;
		}
		setRunningStatusAndLogInfo(CONNECTING_TO_AGENT, agent.getHostname(), agent.getPortNumber());
		// Read before the channel opens, since this tells whether the agent had no kept key before
		// this connection.
		boolean keyKept = agent.hasPublicKey();
		AgentSocketChannel socketChannel = new AgentSocketChannel(agent);
		try {
			socketChannel.open();
		} catch (AgentWorkerException e) {
			alertErrorWithException(e, COULD_NOT_CONNECT_TO_AGENT_ALERT, COULD_NOT_CONNECT_TO_AGENT, agent.getHostname(), agent.getPortNumber());
			return false;
		}
		channel = socketChannel;
		osFlags = socketChannel.getOsFlags();
		if (!keyKept) {
			try {
				// merge returns the managed copy, so agent is replaced with it. A failed save only
				// logs a warning, and the method still returns true.
				agent = EntityManagerFacade.merge(agent);
			} catch (PersistenceException e) {
				alertWarnWithException(e, COULD_NOT_CONNECT_TO_AGENT_ALERT, COULD_NOT_SAVE_AGENT_KEY, agent.getHostname());
			}
		}
		return true;
	}

	protected void closeConnection() {
		// Does nothing when no channel was opened or it is already closed. A failure while closing
		// is only logged as a warning, and the channel field is not cleared.
		if (channel != null && channel.isOpen()) {
			try {
				channel.close();
			} catch (IOException e) {
				logWarn(COULD_NOT_CLOSE_CONNECTION, agent.getHostname());
			}
		}
	}
}

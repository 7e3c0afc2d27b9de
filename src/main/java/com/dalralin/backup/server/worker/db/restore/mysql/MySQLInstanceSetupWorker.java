/*
 * Turns a MySQLInstanceSetupSpec into one setup request for the agent and then waits for a single
 * reply. fire() always copies the data directory and port, adds each optional InnoDB or directory
 * setting only when it holds a value, and sends the request on the shared _channel.
 * acceptMessage() ends the run: an instance reply stores its id and gives SUCCESS, and anything
 * else gives ERROR. The id from getInstanceID() is what MySQLTeardownInstanceWorker needs to stop
 * the instance later.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.AgentChannel;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.BasicAgentWorker;

import java.util.UUID;

/**
 * Has the agent start a temporary MySQL instance over restored database files, on the port and
 * data directory of the spec. The agent answers with the instance's id, which tears it down.
 */
public class MySQLInstanceSetupWorker extends BasicAgentWorker
{
	private final MySQLInstanceSetupSpec spec;

	/**
	 * Stays RUNNING until acceptMessage() handles the first reply, and it never goes back to
	 * RUNNING after that.
	 */
	private WorkerState state = WorkerState.RUNNING;

	/**
	 * Null until a successful reply arrives, so read it only once the state is SUCCESS.
	 */
	private UUID instanceID = null;

	public MySQLInstanceSetupWorker(TaskExecutionContext ctx, AgentChannel channel, MySQLInstanceSetupSpec spec)
	{
		super(ctx, channel);
		this.spec = spec;
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {
		setVerboseRunningStatus(WAITING_FOR_RESPONSE_FROM_AGENT);
		// dataDir and portNumber are not checked for null. setPortNumber unboxes the Integer, so a
		// spec without a port fails here with a NullPointerException.
		MasterProto.MySQLInstanceSetup.Builder setup = MasterProto.MySQLInstanceSetup.newBuilder()
				.setDataDir(spec.dataDir)
				.setPortNumber(spec.portNumber);
		// Zero, the int default, counts as unset: if setInnodbLogFileSize was never called, no
		// size field is sent.
		if (spec.innodbLogFileSize > 0)
			setup.setInnodbLogFileSize(spec.innodbLogFileSize);
		// Null object fields are also left out, so those fields stay unset in the protobuf
		// request.
		if (spec.baseDir != null)
			setup.setBaseDir(spec.baseDir);
		if (spec.tempDir != null)
			setup.setTempDir(spec.tempDir);
		if (spec.innodbFilePerTable != null)
			setup.setInnodbFilePerTable(spec.innodbFilePerTable);
		if (spec.innodbDataFilePath != null)
			setup.setInnodbDataFilePath(spec.innodbDataFilePath);
		_channel.send(MasterProto.MasterMessage.newBuilder().setMysqlInstanceSetup(setup).build());
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException {
		if (msg.hasMysqlInstance()) {
			instanceID = UUID.fromString(msg.getMysqlInstance().getInstanceId());
			state = WorkerState.SUCCESS;
			return;
		}
		// ERROR is set before the following calls, so the state is already final whether they
		// throw or return.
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

	/**
	 * Read this after SUCCESS and pass it to MySQLTeardownInstanceWorker. Its fire() calls
	 * toString() on the id, so the id must be non-null.
	 */
	public UUID getInstanceID() {
		return instanceID;
	}

	/**
	 * The temporary instance: where the restored files are, the port to listen on, and the
	 * original instance's settings that its files need.
	 */
	public static class MySQLInstanceSetupSpec
	{
		private String baseDir;
		private String dataDir;
		private String hostname;
		private String password;
		private Integer portNumber;
		private String tempDir;
		private String username;
		private String innodbFilePerTable;
		private int innodbLogCount;
		private String innodbDataFilePath;
		private int innodbLogFileSize;
		private Integer majorVersion;
		private Integer minorVersion;
		private Integer versionRevision;
		private Integer originalPort;

		public void setBaseDir(String baseDir) {
			this.baseDir = baseDir;
		}

		public void setDataDir(String dataDir) {
			this.dataDir = dataDir;
		}

		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public void setPortNumber(Integer portNumber) {
			this.portNumber = portNumber;
		}

		public void setTempDir(String tempDir) {
			this.tempDir = tempDir;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public void setInnodbFilePerTable(String innodbFilePerTable) {
			this.innodbFilePerTable = innodbFilePerTable;
		}

		public void setInnodbLogCount(int innodbLogCount) {
			this.innodbLogCount = innodbLogCount;
		}

		public void setInnodbDataFilePath(String innodbDataFilePath) {
			this.innodbDataFilePath = innodbDataFilePath;
		}

		public void setInnodbLogFileSize(int innodbLogFileSize) {
			this.innodbLogFileSize = innodbLogFileSize;
		}

		public void setMajorVersion(Integer majorVersion) {
			this.majorVersion = majorVersion;
		}

		public void setMinorVersion(Integer minorVersion) {
			this.minorVersion = minorVersion;
		}

		public void setVersionRevision(Integer versionRevision) {
			this.versionRevision = versionRevision;
		}

		public void setOriginalPort(Integer originalPort) {
			this.originalPort = originalPort;
		}
	}
}

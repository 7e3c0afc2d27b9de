/*
 * Restores a list of MySQL tables from a temporary MySQL instance into a destination connection,
 * one MySQLRestoreTableWorker per table. The temporary instance's host, user, password and port
 * must be set through the setters before run, and the destination connection and table list come
 * from the four-argument constructor. run builds the temporary connection, restores each table in
 * order and gathers the per-table results in restoredTables, recording a failed table with its
 * alert instead of stopping the loop.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.RestoredTable;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.BaseTask;
import com.dalralin.backup.server.task.DatabaseRestoreTask;
import com.dalralin.backup.server.worker.AgentChannel;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.IAgentWorker;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreTablesWorker;

import java.util.List;

public class MySQLRestoreTablesWorker extends DatabaseRestoreTablesWorker {
	/**
	 * Target of every table copy, and also the source of the database name used on the temporary
	 * instance.
	 */
	protected DatabaseConnection destConnection;
	protected List<DatabaseTable> tables;
	/**
	 * Connection settings for the temporary instance; getTempInstanceConnection reads the host
	 * name, user name, password and port.
	 */
	protected String tempInstanceHostname;
	protected String tempInstanceUsername;
	protected String tempInstancePassword;
	protected Integer tempInstancePortNumber;
	protected String tempInstanceBaseDir;
	protected String tempInstanceDataDir;
	protected String tempInstanceTempDir;

	public MySQLRestoreTablesWorker(TaskExecutionContext ctx, AgentChannel agentChannel) {
		super(ctx, agentChannel);
	}

	public MySQLRestoreTablesWorker(TaskExecutionContext ctx,
			AgentChannel agentChannel, DatabaseConnection destConnection,
			List<DatabaseTable> tables) {
		super(ctx, agentChannel);
		this.destConnection = destConnection;
		this.tables = tables;
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage message) throws AgentWorkerException,
	InterruptedException {
	}

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {
	}

	@Override
	public IAgentWorker.WorkerState getWorkerState() {
		return null;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}


	public String getTempInstanceHostname() {
		return tempInstanceHostname;
	}

	public void setTempInstanceHostname(String tempInstanceHostname) {
		this.tempInstanceHostname = tempInstanceHostname;
	}

	public String getTempInstanceUsername() {
		return tempInstanceUsername;
	}

	public void setTempInstanceUsername(String tempInstanceUsername) {
		this.tempInstanceUsername = tempInstanceUsername;
	}

	public String getTempInstancePassword() {
		return tempInstancePassword;
	}

	public void setTempInstancePassword(String tempInstancePassword) {
		this.tempInstancePassword = tempInstancePassword;
	}

	public Integer getTempInstancePortNumber() {
		return tempInstancePortNumber;
	}

	public void setTempInstancePortNumber(Integer tempInstancePortNumber) {
		this.tempInstancePortNumber = tempInstancePortNumber;
	}

	public String getTempInstanceBaseDir() {
		return tempInstanceBaseDir;
	}

	public void setTempInstanceBaseDir(String tempInstanceBaseDir) {
		this.tempInstanceBaseDir = tempInstanceBaseDir;
	}

	public String getTempInstanceDataDir() {
		return tempInstanceDataDir;
	}

	public void setTempInstanceDataDir(String tempInstanceDataDir) {
		this.tempInstanceDataDir = tempInstanceDataDir;
	}

	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		// One connection to the temporary instance is built once and shared by every table worker.
		DatabaseConnection tempInstance = getTempInstanceConnection();

		for(DatabaseTable table : tables) {
			// The temporary instance is the source and destConnection the destination for every
			// table.
			MySQLRestoreTableWorker worker = new MySQLRestoreTableWorker(this.ctx, tempInstance, destConnection, table);
			RestoredTable restoredTable = null;
			try {
				worker.run();
				restoredTable = worker.getRestoredTable();
			} catch(WorkerException e) {
				restoredTable = worker.getRestoredTable();
				BaseTask.AppendedAlertData data = assureAlertErrorWithException(e, DatabaseRestoreTask.FAILED_TO_RESTORE_TABLE_IN_DATABASE, table.getName(), table.getDatabase().getName());
				restoredTable.setSuccessful(false);
				restoredTable.setAlert(data.getAlert());
				restoredTable.setErrorLogMessages(data.getNewLogMessages());
			}

			// Only results the worker returned are collected.
			if(restoredTable != null) {
				this.restoredTables.add(restoredTable);
			}
		}
	}


	protected DatabaseConnection getTempInstanceConnection() {
		MySQLDatabaseConnectionInfo connectionInfo = new MySQLDatabaseConnectionInfo();
		connectionInfo.setHostName(this.tempInstanceHostname);
		connectionInfo.setPassword(this.tempInstancePassword);
		connectionInfo.setPort(this.tempInstancePortNumber);
		connectionInfo.setUserName(this.tempInstanceUsername);
		// The temporary connection uses the destination's database name, so the restored tables
		// are looked up in a database of that name on the temporary instance.
		connectionInfo.setDatabaseName(destConnection.getConnectionInfo().getDatabaseName());

		return DatabaseConnectionFactory.getDatabaseConnection(connectionInfo);
	}
}

/*
 * Restores one stored procedure from backup metadata into a database. It runs a fixed sequence
 * over abstract, database-specific primitives. run checks for interruption and calls the
 * no-argument restore. That method records a RestoredStoredProcedure for the name and body, drops
 * any procedure of the same name that exists reports, then hands the metadata to the abstract
 * restore overload. The connection and procedure given to the constructor are read by every step,
 * and subclasses supply exists, delete, rename, restore and verify.
 */
package com.dalralin.backup.server.worker.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.om.entity.RestoredStoredProcedure;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import mazz.i18n.annotation.I18NMessage;

public abstract class DatabaseRestoreStoredProcedureWorker extends BaseWorker {

	@I18NMessage("Dropping existing stored procedure ''{0}''")
	public static final String DROPPING_EXISTING_STORED_PROCEDURE = "Messages.Main.dropping-existing-stored-procedure";

	@I18NMessage("Restoring schema for stored procedure ''{0}''")
	public static final String RESTORING_SCHEMA_FOR_STORED_PROCEDURE = "Messages.Main.restoring-schema-for-stored-procedure";

	protected DatabaseConnection connection;

	protected DatabaseStoredProcedure databaseStoredProcedure;

	protected boolean deleteOldObjects = true;
	protected RestoredStoredProcedure restoredStoredProcedure;

	public DatabaseRestoreStoredProcedureWorker(TaskExecutionContext ctx, DatabaseConnection conn, DatabaseStoredProcedure procedure) {
		super(ctx);
		this.connection = conn;
		this.databaseStoredProcedure = procedure;
	}

	public abstract void delete(DatabaseConnection conn, String procName) throws InterruptedException, WorkerException;

	public abstract boolean exists(DatabaseConnection conn, String procName) throws InterruptedException, WorkerException;

	public abstract void rename(DatabaseConnection conn, String oldName, String newName) throws InterruptedException, WorkerException;

	/**
	 * Database-specific creation of the procedure from its stored definition; the no-argument
	 * restore calls it last, after any old copy has been removed.
	 */
	public abstract void restore(DatabaseConnection conn, DatabaseStoredProcedure procedure) throws InterruptedException, WorkerException;

	@Override
	public void run() throws WorkerException, InterruptedException {
		checkInterrupt();
		this.restore();
	}

	public void restore() throws WorkerException, InterruptedException {
		checkInterrupt();
		// The result record is built before any database call, so getRestoredStoredProcedure
		// returns it even if a later step throws.
		this.restoredStoredProcedure = new RestoredStoredProcedure(this.databaseStoredProcedure.getName(), this.databaseStoredProcedure.getProcedure());

		// An existing procedure of the same name is dropped rather than renamed, so the restore
		// overload can create it under its original name.
		if (exists(this.connection, this.databaseStoredProcedure.getName())) {
			info(DROPPING_EXISTING_STORED_PROCEDURE, this.databaseStoredProcedure.getName());
			delete(this.connection, this.databaseStoredProcedure.getName());
		}

		info(RESTORING_SCHEMA_FOR_STORED_PROCEDURE, this.databaseStoredProcedure.getName());
		restore(this.connection, this.databaseStoredProcedure);
	}

	public abstract boolean verify(DatabaseStoredProcedure procedure, String newProcedureName) throws InterruptedException, WorkerException;

	/**
	 * Null until restore has run or a caller has set a record with setRestoredStoredProcedure.
	 */
	public RestoredStoredProcedure getRestoredStoredProcedure() {
		return restoredStoredProcedure;
	}

	public void setRestoredStoredProcedure(RestoredStoredProcedure restoredStoredProcedure) {
		this.restoredStoredProcedure = restoredStoredProcedure;
	}
}

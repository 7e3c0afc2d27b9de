/*
 * Makes sure a database with the backed-up name exists on the connection before objects are
 * restored into it. run recreates the database when it exists and dropExisting is set, and creates
 * it when it is absent. Otherwise the existing database is left as it is. Subclasses supply the
 * vendor-specific exists, delete and createDatabase.
 */
package com.dalralin.backup.server.worker.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

public abstract class DatabaseRestoreWorker extends BaseWorker {
	protected DatabaseConnection connection;
	protected Database database;
	/**
	 * Boxed Boolean that the one-argument constructor leaves null. run unboxes it only when the
	 * database exists.
	 */
	protected Boolean dropExisting;

	public DatabaseRestoreWorker(TaskExecutionContext ctx) {
		super(ctx);
	}

	public DatabaseRestoreWorker(TaskExecutionContext ctx, DatabaseConnection connection, Database database, boolean shouldDropExisting) {
		this(ctx);
		this.connection = connection;
		this.database = database;
		this.dropExisting = shouldDropExisting;
	}

	@Override
	public void run() throws WorkerException, InterruptedException {
		boolean exists = this.exists(this.connection, this.database.getName());
		// Example: exists true with dropExisting false matches neither branch, so the current
		// database and its contents are kept.
		if (exists && this.dropExisting) {
			this.delete(this.connection, this.database.getName());
			// Recreated straight after the drop, so the name always refers to an empty database at
			// the end of this branch.
			this.createDatabase(this.connection, this.database.getName());
		} else if (!exists) {
			this.createDatabase(this.connection, this.database.getName());
		}
	}

	protected abstract void delete(DatabaseConnection conn, String dbName) throws InterruptedException, WorkerException;

	protected abstract void createDatabase(DatabaseConnection conn, String dbName) throws InterruptedException, WorkerException;

	protected abstract boolean exists(DatabaseConnection conn, String dbName) throws InterruptedException, WorkerException;
}

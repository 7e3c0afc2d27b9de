/*
 * Supplies the MySQL statements for the exists, delete and create steps declared by
 * DatabaseRestoreWorker, and passes the shouldDropExisting flag on to it. Each step checks for
 * interruption first and then runs one query or statement on the given connection. Both
 * DatabaseInstanceException and SQLException are wrapped in a WorkerException that carries the
 * step's message key and the database name.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import static com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection.quoteIdentifier;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreWorker;

import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

/**
 * MySQL database restore: makes sure the database exists on the destination server.
 */
public class MySQLRestoreDatabaseWorker extends DatabaseRestoreWorker {
	/**
	 * Message keys. The annotated English text fills {0} with the database name, and a doubled
	 * quote mark prints as a single one.
	 */
	@I18NMessage("Could not check to see if database ''{0}'' exists")
	public static final String COULD_NOT_CHECK_TO_SEE_IF_DATABASE_EXISTS = "Errors.Main.could-not-check-to-see-if-database-exists";

	@I18NMessage("Could not drop database ''{0}''")
	public static final String COULD_NOT_DROP_DATABASE = "Errors.Main.could-not-drop-database";

	@I18NMessage("Could not create database ''{0}''")
	public static final String COULD_NOT_CREATE_DATABASE = "Errors.Main.could-not-create-database";

	/**
	 * The name is bound as a parameter, so it is compared as a value and needs no quoting.
	 */
	protected static final String DATABASE_QUERY = "SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?";

	public MySQLRestoreDatabaseWorker(TaskExecutionContext ctx, DatabaseConnection connection, Database database, boolean shouldDropExisting) {
		super(ctx, connection, database, shouldDropExisting);
	}

	@Override
	protected boolean exists(DatabaseConnection conn, String dbName) throws InterruptedException, WorkerException {
		// Lets a cancelled task stop before the server is touched.
		checkInterrupt();
		try {
			return conn.hasRow(DATABASE_QUERY, dbName);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_CHECK_TO_SEE_IF_DATABASE_EXISTS, dbName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_CHECK_TO_SEE_IF_DATABASE_EXISTS, dbName);
		}
	}

	@Override
	protected void delete(DatabaseConnection conn, String dbName) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// Identifiers cannot be bound as parameters, so the name goes through quoteIdentifier
			// to keep spaces or reserved words from breaking the statement.
			conn.exec("DROP DATABASE " + quoteIdentifier(dbName));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_DROP_DATABASE, dbName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_DROP_DATABASE, dbName);
		}
	}

	@Override
	protected void createDatabase(DatabaseConnection conn, String dbName) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// MySQL rejects CREATE DATABASE for a name that already exists, and that failure
			// surfaces here as COULD_NOT_CREATE_DATABASE.
			conn.exec("CREATE DATABASE " + quoteIdentifier(dbName));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_CREATE_DATABASE, dbName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_CREATE_DATABASE, dbName);
		}
	}
}

/*
 * Supplies the MySQL side of stored procedure restore. Every query and statement is scoped to the
 * database named in the connection's info rather than the session's default. exists() looks the
 * name up in information_schema, delete() drops the qualified procedure, and restore() selects the
 * database and then runs the saved CREATE statement. rename() always fails and verify() always
 * passes, and restore() takes no new name, so a procedure cannot be brought back under another
 * name here.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import static com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection.quoteIdentifier;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreStoredProcedureWorker;

import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

/**
 * MySQL stored procedure restore into the connection's database; the procedure is its whole
 * CREATE PROCEDURE statement.
 */
public class MySQLRestoreStoredProcedureWorker extends DatabaseRestoreStoredProcedureWorker {
	/**
	 * Message keys; {0} is the procedure name.
	 */
	@I18NMessage("Could not check to see if stored procedure ''{0}'' exists")
	public static final String COULD_NOT_CHECK_TO_SEE_IF_STORED_PROCEDURE_EXISTS = "Errors.Main.could-not-check-to-see-if-stored-procedure-exists";

	@I18NMessage("Could not drop stored procedure ''{0}''")
	public static final String COULD_NOT_DROP_STORED_PROCEDURE = "Errors.Main.could-not-drop-stored-procedure";

	@I18NMessage("Could not restore stored procedure ''{0}''")
	public static final String COULD_NOT_RESTORE_STORED_PROCEDURE = "Errors.Main.could-not-restore-stored-procedure";

	@I18NMessage("MySQL cannot rename stored procedure ''{0}''")
	public static final String CANNOT_RENAME_STORED_PROCEDURE = "Errors.Main.cannot-rename-stored-procedure";

	/**
	 * ROUTINE_TYPE is bound to PROCEDURE so that a stored function with the same name does not
	 * count as existing.
	 */
	protected static final String PROCEDURE_QUERY = "SELECT ROUTINE_NAME FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA = ? AND ROUTINE_NAME = ? AND ROUTINE_TYPE = ?";
	/**
	 * A String.format template; %s receives the database name after it has been quoted.
	 */
	protected static final String USE_DATABASE_QUERY = "use %s";

	public MySQLRestoreStoredProcedureWorker(TaskExecutionContext ctx, DatabaseConnection conn, DatabaseStoredProcedure procedure) {
		super(ctx, conn, procedure);
	}

	@Override
	public boolean exists(DatabaseConnection conn, String procName) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// Parameters follow the placeholder order: schema, then name, then type.
			return conn.hasRow(PROCEDURE_QUERY, conn.getConnectionInfo().getDatabaseName(), procName, "PROCEDURE");
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_CHECK_TO_SEE_IF_STORED_PROCEDURE_EXISTS, procName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_CHECK_TO_SEE_IF_STORED_PROCEDURE_EXISTS, procName);
		}
	}

	@Override
	public void delete(DatabaseConnection conn, String procName) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// Qualifying with the database name drops the procedure from the connection's
			// database, whichever database is current.
			conn.exec("DROP PROCEDURE " + quoteIdentifier(conn.getConnectionInfo().getDatabaseName()) + "." + quoteIdentifier(procName));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_DROP_STORED_PROCEDURE, procName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_DROP_STORED_PROCEDURE, procName);
		}
	}

	/** MySQL has no statement that renames a procedure; restore() always drops instead. */
	@Override
	public void rename(DatabaseConnection conn, String oldName, String newName) throws InterruptedException, WorkerException {
		// Thrown on every call, with the old name as {0}.
		throw new WorkerException(CANNOT_RENAME_STORED_PROCEDURE, oldName);
	}

	@Override
	public void restore(DatabaseConnection conn, DatabaseStoredProcedure procedure) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// The CREATE PROCEDURE statement names no database, so the procedure goes into the
			// one selected.
			conn.exec(String.format(USE_DATABASE_QUERY, quoteIdentifier(conn.getConnectionInfo().getDatabaseName())));
			// The saved text runs unchanged, so the procedure is recreated under the name written
			// inside it. If a procedure of that name still exists, MySQL rejects the statement.
			conn.exec(procedure.getProcedure());
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_RESTORE_STORED_PROCEDURE, procedure.getName());
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_RESTORE_STORED_PROCEDURE, procedure.getName());
		}
	}

	@Override
	public boolean verify(DatabaseStoredProcedure procedure, String newProcedureName) throws InterruptedException, WorkerException {
		// No check is made here: every procedure and every new name pass.
		return true;
	}
}

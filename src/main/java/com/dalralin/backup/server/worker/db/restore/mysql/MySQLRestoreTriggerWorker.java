/*
 * Supplies the MySQL side of trigger restore. Every name is qualified with the database from the
 * connection's info, so triggers are looked up, dropped and created there regardless of the
 * session's current database. restore() rebuilds the CREATE TRIGGER statement from the trigger's
 * saved parts and attaches it to the table name it is given, which may differ from the original.
 * rename() always fails.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import static com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection.quoteIdentifier;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreTriggerWorker;

import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

/**
 * MySQL trigger restore into the connection's database; the trigger's schema is the statement
 * that it runs for each row.
 */
public class MySQLRestoreTriggerWorker extends DatabaseRestoreTriggerWorker {
	/**
	 * Message keys; {0} is the trigger name.
	 */
	@I18NMessage("Could not check to see if trigger ''{0}'' exists")
	public static final String COULD_NOT_CHECK_TO_SEE_IF_TRIGGER_EXISTS = "Errors.Main.could-not-check-to-see-if-trigger-exists";

	@I18NMessage("Could not drop trigger ''{0}''")
	public static final String COULD_NOT_DROP_TRIGGER = "Errors.Main.could-not-drop-trigger";

	@I18NMessage("Could not restore trigger ''{0}''")
	public static final String COULD_NOT_RESTORE_TRIGGER = "Errors.Main.could-not-restore-trigger";

	@I18NMessage("MySQL cannot rename trigger ''{0}''")
	public static final String CANNOT_RENAME_TRIGGER = "Errors.Main.cannot-rename-trigger";

	/**
	 * Matches on schema and name only, because MySQL trigger names are unique within a schema.
	 */
	protected static final String TRIGGER_QUERY = "SELECT TRIGGER_NAME FROM information_schema.TRIGGERS WHERE TRIGGER_SCHEMA = ? AND TRIGGER_NAME = ?";

	public MySQLRestoreTriggerWorker(TaskExecutionContext ctx, DatabaseConnection conn, DatabaseTableTrigger trigger) {
		super(ctx, conn, trigger);
	}

	/**
	 * Builds db.name from two separately quoted parts. For example, database shop and trigger
	 * audit give quoteIdentifier("shop") + "." + quoteIdentifier("audit").
	 */
	private static String qualified(DatabaseConnection conn, String name) {
		return quoteIdentifier(conn.getConnectionInfo().getDatabaseName()) + "." + quoteIdentifier(name);
	}

	@Override
	public boolean exists(DatabaseConnection conn, String triggerName) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// The database name is bound first and the trigger name second, matching the
			// placeholder order.
			return conn.hasRow(TRIGGER_QUERY, conn.getConnectionInfo().getDatabaseName(), triggerName);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_CHECK_TO_SEE_IF_TRIGGER_EXISTS, triggerName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_CHECK_TO_SEE_IF_TRIGGER_EXISTS, triggerName);
		}
	}

	@Override
	public void delete(DatabaseConnection conn, String triggerName) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// Uses the same qualified form as restore(), so it removes exactly the trigger that
			// restore() would create.
			conn.exec("DROP TRIGGER " + qualified(conn, triggerName));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_DROP_TRIGGER, triggerName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_DROP_TRIGGER, triggerName);
		}
	}

	/** MySQL has no statement that renames a trigger; restore() always drops instead. */
	@Override
	public void rename(DatabaseConnection conn, String oldTableName, String newTableName) throws InterruptedException, WorkerException {
		throw new WorkerException(CANNOT_RENAME_TRIGGER, oldTableName);
	}

	@Override
	public void restore(DatabaseConnection conn, String newTableName, DatabaseTableTrigger trigger) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// With timing BEFORE, event INSERT and newTableName orders, this gives CREATE TRIGGER
			// db.trigger BEFORE INSERT ON db.orders FOR EACH ROW followed by the saved body.
			// Timing, event and body are appended without quoting. The trigger keeps its saved
			// name even when the table has a new one.
			conn.exec("CREATE TRIGGER " + qualified(conn, trigger.getName()) + " " + trigger.getTiming() + " " + trigger.getEvent()
					+ " ON " + qualified(conn, newTableName) + " FOR EACH ROW " + trigger.getSchema());
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_RESTORE_TRIGGER, trigger.getName());
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_RESTORE_TRIGGER, trigger.getName());
		}
	}
}

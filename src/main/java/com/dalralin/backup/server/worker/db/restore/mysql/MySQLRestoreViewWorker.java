/*
 * Supplies the MySQL side of view restore, qualifying every name with the database from the
 * connection's info. Unlike procedures and triggers, views can be renamed, using RENAME TABLE, so
 * rename() performs a real operation here. restore() runs CREATE VIEW with the saved SELECT, and
 * verify() always passes.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import static com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection.quoteIdentifier;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreViewWorker;

import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

/**
 * MySQL view restore into the connection's database; the view's schema is the SELECT that
 * defines it.
 */
public class MySQLRestoreViewWorker extends DatabaseRestoreViewWorker {
	/**
	 * Message keys; {0} is the view name, and for a rename {1} is the new name.
	 */
	@I18NMessage("Could not check to see if view ''{0}'' exists")
	public static final String COULD_NOT_CHECK_TO_SEE_IF_VIEW_EXISTS = "Errors.Main.could-not-check-to-see-if-view-exists";

	@I18NMessage("Could not rename view ''{0}'' to ''{1}''")
	public static final String COULD_NOT_RENAME_VIEW_TO = "Errors.Main.could-not-rename-view-to";

	@I18NMessage("Could not drop view ''{0}''")
	public static final String COULD_NOT_DROP_VIEW = "Errors.Main.could-not-drop-view";

	@I18NMessage("Could not restore view ''{0}''")
	public static final String COULD_NOT_RESTORE_VIEW = "Errors.Main.could-not-restore-view";

	/**
	 * information_schema.VIEWS lists only views, so a base table with the same name does not make
	 * exists() return true.
	 */
	protected static final String VIEW_QUERY = "SELECT TABLE_NAME FROM information_schema.VIEWS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";

	public MySQLRestoreViewWorker(TaskExecutionContext ctx, DatabaseConnection conn, DatabaseView databaseView) {
		super(ctx, conn, databaseView);
	}

	/**
	 * Quotes the database name and the object name separately and joins them with a dot.
	 */
	private static String qualified(DatabaseConnection conn, String name) {
		return quoteIdentifier(conn.getConnectionInfo().getDatabaseName()) + "." + quoteIdentifier(name);
	}

	@Override
	public boolean exists(DatabaseConnection conn, String viewName) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// The database name binds to TABLE_SCHEMA and the view name to TABLE_NAME.
			return conn.hasRow(VIEW_QUERY, conn.getConnectionInfo().getDatabaseName(), viewName);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_CHECK_TO_SEE_IF_VIEW_EXISTS, viewName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_CHECK_TO_SEE_IF_VIEW_EXISTS, viewName);
		}
	}

	@Override
	public void rename(DatabaseConnection conn, String oldViewName, String newViewName) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// MySQL's RENAME TABLE also renames views. Qualifying both names keeps the view in the
			// same database.
			conn.exec("RENAME TABLE " + qualified(conn, oldViewName) + " TO " + qualified(conn, newViewName));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_RENAME_VIEW_TO, oldViewName, newViewName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_RENAME_VIEW_TO, oldViewName, newViewName);
		}
	}

	@Override
	public void delete(DatabaseConnection conn, String viewName) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// DROP VIEW removes only views, so this fails, rather than dropping anything, if the
			// name belongs to a base table.
			conn.exec("DROP VIEW " + qualified(conn, viewName));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_DROP_VIEW, viewName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_DROP_VIEW, viewName);
		}
	}

	@Override
	public boolean verify(DatabaseView view, String newViewName) throws InterruptedException, WorkerException {
		// No check is made here: every view and every new name pass.
		return true;
	}

	@Override
	public void restore(DatabaseConnection conn, DatabaseView view) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// For view v with schema SELECT id FROM t, this runs CREATE VIEW db.v AS SELECT id
			// FROM t. The SELECT is appended as saved, so unqualified tables in it resolve against
			// the session's current database, and the statement fails if the name is already
			// taken.
			conn.exec("CREATE VIEW " + qualified(conn, view.getName()) + " AS " + view.getSchema());
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_RESTORE_VIEW, view.getName());
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_RESTORE_VIEW, view.getName());
		}
	}
}

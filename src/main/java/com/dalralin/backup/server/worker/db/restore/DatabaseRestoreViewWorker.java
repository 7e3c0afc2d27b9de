/*
 * Restores one view into a database by freeing its name and recreating it through the abstract
 * restore overload. restore first records a RestoredView. If a view of that name exists, it is
 * dropped, or, when deleteOldObjects is false, renamed to a random name that is saved on the
 * record. Subclasses supply exists, rename, delete, verify and restore.
 */
package com.dalralin.backup.server.worker.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.om.entity.RestoredView;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.util.UUID;

import mazz.i18n.annotation.I18NMessage;

public abstract class DatabaseRestoreViewWorker extends BaseWorker {
	@I18NMessage("Dropping existing view ''{0}''")
	public static final String DROPPING_EXISTING_VIEW = "Messages.Main.dropping-existing-view";

	@I18NMessage("Renaming existing view ''{0}'' to ''{1}''")
	public static final String RENAMING_EXISTING_VIEW_TO = "Messages.Main.renaming-existing-view-to";

	@I18NMessage("Restoring schema for view ''{0}''")
	public static final String RESTORING_SCHEMA_FOR_VIEW = "Messages.Main.restoring-schema-for-view";

	protected DatabaseConnection connection;
	protected DatabaseView databaseView;
	/**
	 * Defaults to true and can be changed by a subclass or by code in this package. restore reads
	 * it only when the view already exists.
	 */
	protected boolean deleteOldObjects = true;
	protected RestoredView restoredView;

	public DatabaseRestoreViewWorker(TaskExecutionContext ctx, DatabaseConnection conn, DatabaseView databaseView) {
		super(ctx);
		this.connection = conn;
		this.databaseView = databaseView;
	}

	public abstract boolean exists(DatabaseConnection conn, String viewName) throws InterruptedException, WorkerException;

	public abstract void rename(DatabaseConnection conn, String oldViewName, String newViewName) throws InterruptedException, WorkerException;

	public abstract void delete(DatabaseConnection conn, String viewName) throws InterruptedException, WorkerException;

	public abstract boolean verify(DatabaseView view, String newViewName) throws InterruptedException, WorkerException;

	public abstract void restore(DatabaseConnection conn, DatabaseView view) throws InterruptedException, WorkerException;

	public RestoredView getRestoredView() {
		return restoredView;
	}

	public void setRestoredView(RestoredView restoredView) {
		this.restoredView = restoredView;
	}

	@Override
	public void run() throws WorkerException, InterruptedException {
		this.restore();
	}

	public void restore() throws InterruptedException, WorkerException {
		checkInterrupt();
		// Built before any database call. savedViewName is filled only in the rename branch, so it
		// stays unset when the old view was dropped or never existed.
		this.restoredView = new RestoredView(this.databaseView.getName(), this.databaseView.getSchema());

		if (exists(this.connection, this.databaseView.getName())) {
			if (this.deleteOldObjects) {
				checkInterrupt();
				info(DROPPING_EXISTING_VIEW, this.databaseView.getName());
				delete(this.connection, this.databaseView.getName());
			} else {
				checkInterrupt();
				// A random UUID with its dashes removed gives 32 hexadecimal characters, which
				// keeps the kept view's new name distinct from the original.
				String newViewName = UUID.randomUUID().toString().replaceAll("-", "");
				info(RENAMING_EXISTING_VIEW_TO, this.databaseView.getName(), newViewName);
				rename(this.connection, this.databaseView.getName(), newViewName);
				// Lets later steps or callers find the preserved old view through getRestoredView.
				this.restoredView.setSavedViewName(newViewName);
			}
		}

		checkInterrupt();
		info(RESTORING_SCHEMA_FOR_VIEW, this.databaseView.getName());
		// Runs in every case, once the original name is free.
		restore(this.connection, this.databaseView);
	}
}

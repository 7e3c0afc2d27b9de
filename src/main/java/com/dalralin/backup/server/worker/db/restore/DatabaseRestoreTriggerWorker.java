/*
 * Restores one trigger by dropping any trigger of the same name and then recreating it through the
 * abstract restore overload. The trigger is attached to tempTableName when a caller has set one,
 * otherwise to the name of the trigger's own table. setTempTableName must therefore be called
 * before run when the target table still has a temporary name. Subclasses supply exists, delete,
 * rename and restore.
 */
package com.dalralin.backup.server.worker.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import mazz.i18n.annotation.I18NMessage;

public abstract class DatabaseRestoreTriggerWorker extends BaseWorker {
	@I18NMessage("Deleting existing trigger ''{0}''")
	public static final String DELETING_EXISTING_TRIGGER = "Messages.Main.deleting-existing-trigger";

	@I18NMessage("Restoring schema for trigger ''{0}''")
	public static final String RESTORING_SCHEMA_FOR_TRIGGER = "Messages.Main.restoring-schema-for-trigger";

	protected DatabaseConnection connection;
	protected DatabaseTableTrigger trigger;
	/**
	 * Null unless set; a non-null value sends the trigger to that table instead of to the
	 * backed-up table's name.
	 */
	protected String tempTableName;
	protected boolean deleteOldObjects = true;

	public DatabaseRestoreTriggerWorker(TaskExecutionContext ctx, DatabaseConnection conn, DatabaseTableTrigger trigger) {
		super(ctx);
		this.connection = conn;
		this.trigger = trigger;
	}

	public abstract void delete(DatabaseConnection conn, String triggerName) throws InterruptedException, WorkerException;

	public abstract boolean exists(DatabaseConnection conn, String triggerName) throws InterruptedException, WorkerException;

	public abstract void rename(DatabaseConnection conn, String oldTableName, String newTableName) throws InterruptedException, WorkerException;

	public abstract void restore(DatabaseConnection conn, String newTableName, DatabaseTableTrigger trigger) throws InterruptedException, WorkerException;

	public String getTempTableName() {
		return tempTableName;
	}

	public void setTempTableName(String tempTableName) {
		this.tempTableName = tempTableName;
	}

	@Override
	public void run() throws WorkerException, InterruptedException {
		// run does not check for interruption itself; restore does so before its first database
		// call.
		this.restore();
	}

	public void restore() throws InterruptedException, WorkerException {
		checkInterrupt();
		// An existing trigger with the same name is always deleted, never renamed, so the restore
		// below can reuse the name.
		if (exists(this.connection, this.trigger.getName())) {
			info(DELETING_EXISTING_TRIGGER, this.trigger.getName());
			delete(this.connection, this.trigger.getName());
		}

		checkInterrupt();
		info(RESTORING_SCHEMA_FOR_TRIGGER, this.trigger.getName());
		// Example: with tempTableName null and a trigger whose table is orders, the trigger is
		// created on orders; after setTempTableName("t1") it is created on t1 instead.
		restore(this.connection, this.tempTableName != null ? this.tempTableName : this.trigger.getTable().getName(), this.trigger);
	}
}

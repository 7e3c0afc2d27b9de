/*
 * Restores one table from backup into a destination database by loading it under a temporary name
 * and then swapping it in. run checks for interruption and calls restore. restore frees the target
 * name by dropping or renaming the existing table, depending on deleteOldObjects, and disables
 * constraints on the database. It then creates the schema under a random name, disables that
 * table's keys, copies rows from the source connection, and renames the table to its real name.
 * Finally it recreates constraints, triggers and indexes before re-enabling keys and constraints.
 * Every database step is delegated to abstract, vendor-specific methods, and each recreated object
 * is recorded on the RestoredTable returned by getRestoredTable.
 */
package com.dalralin.backup.server.worker.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableConstraint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.om.entity.RestoredTable;
import com.dalralin.backup.server.om.entity.RestoredTableConstraint;
import com.dalralin.backup.server.om.entity.RestoredTableIndex;
import com.dalralin.backup.server.om.entity.RestoredTableTrigger;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import mazz.i18n.annotation.I18NMessage;

public abstract class DatabaseRestoreTableWorker extends BaseWorker {
    @I18NMessage(value = "Could not check to see if table ''{0}'' exists")
    public static final String COULD_NOT_CHECK_TO_SEE_IF_TABLE_EXISTS = "Errors.Main.could-not-check-to-see-if-table-exists";

    @I18NMessage(value = "Could not disable constraints on database ''{0}''")
    public static final String COULD_NOT_DISABLE_CONSTRAINTS_ON_DATABASE = "Errors.Main.could-not-disable-constraints-on-database";

    @I18NMessage(value = "Could not enable constraints on database ''{0}''")
    public static final String COULD_NOT_ENABLE_CONSTRAINTS_ON_DATABASE = "Errors.Main.could-not-enable-constraints-on-database";

    @I18NMessage(value = "Could not restore table schema for table ''{0}''")
    public static final String COULD_NOT_RESTORE_TABLE_SCHEMA_FOR_TABLE = "Errors.Main.could-not-restore-table-schema-for-table";

    @I18NMessage(value = "Could not disable keys on table ''{0}''")
    public static final String COULD_NOT_DISABLE_KEYS_ON_TABLE = "Errors.Main.could-not-disable-keys-on-table";

    @I18NMessage(value = "Could not enable keys on table ''{0}''")
    public static final String COULD_NOT_ENABLE_KEYS_ON_TABLE = "Errors.Main.could-not-enable-keys-on-table";

    @I18NMessage(value = "Could not rename table ''{0}'' to ''{1}''")
    public static final String COULD_NOT_RENAME_TABLE_TO = "Errors.Main.could-not-rename-table-to";

    @I18NMessage(value = "Could not drop table ''{0}''")
    public static final String COULD_NOT_DROP_TABLE = "Errors.Main.could-not-drop-table";

    @I18NMessage("Restoring constraints on table ''{0}''")
    public static final String RESTORING_CONSTRAINTS_ON_TABLE = "Messages.Main.restoring-constraints-on-table";

    @I18NMessage("No constraints to restore on table ''{0}''")
    public static final String NO_CONSTRAINTS_TO_RESTORE_ON_TABLE = "Messages.Main.no-constraints-to-restore-on-table";

    @I18NMessage("Restoring indexes on table ''{0}''")
    public static final String RESTORING_INDEXES_ON_TABLE = "Messages.Main.restoring-indexes-on-table";

    @I18NMessage("No indexes to restore on table ''{0}''")
    public static final String NO_INDEXES_TO_RESTORE_ON_TABLE = "Messages.Main.no-indexes-to-restore-on-table";

    @I18NMessage("Restoring triggers on table ''{0}''")
    public static final String RESTORING_TRIGGERS_ON_TABLE = "Messages.Main.restoring-triggers-on-table";

    @I18NMessage("No triggers to restore on table ''{0}''")
    public static final String NO_TRIGGERS_TO_RESTORE_ON_TABLE = "Messages.Main.no-triggers-to-restore-on-table";

    @I18NMessage("Restoring data for table ''{0}''")
    public static final String RESTORING_DATA_FOR_TABLE = "Messages.Main.restoring-data-for-table";

    @I18NMessage(value = "Dropping existing table ''{0}''")
    public static final String DROPPING_EXISTING_TABLE = "Messages.Main.dropping-existing-table";

    @I18NMessage(value = "Renaming existing table ''{0}'' to ''{1}''")
    public static final String RENAMING_EXISTING_TABLE_TO = "Messages.Main.renaming-existing-table-to";

    @I18NMessage(value = "Renaming temporary table ''{0}'' to ''{1}''")
    public static final String RENAMING_TEMPORARY_TABLE_TO = "Messages.Main.renaming-temporary-table-to";

    @I18NMessage(value = "Creating temporary table ''{0}''")
    public static final String CREATING_TEMPORARY_TABLE = "Messages.Main.creating-temporary-table";

    @I18NMessage(value = "Disabling keys on table ''{0}''")
    public static final String DISABLING_KEYS_ON_TABLE = "Messages.Main.disabling-keys-on-table";

    @I18NMessage(value = "Enabling keys on table ''{0}''")
    public static final String ENABLING_KEYS_ON_TABLE = "Messages.Main.enabling-keys-on-table";

    @I18NMessage(value = "Disabling constraints on database ''{0}''")
    public static final String DISABLING_CONSTRAINTS_ON_DATABASE = "Messages.Main.disabling-constraints-on-database";

    @I18NMessage(value = "Enabling constraints on database ''{0}''")
    public static final String ENABLING_CONSTRAINTS_ON_DATABASE = "Messages.Main.enabling-constraints-on-database";

    /**
     * Rows are read from sourceConnection only in restoreData; every other step, including
     * existence checks and renames, goes through destConnection.
     */
    protected DatabaseConnection sourceConnection;
    protected DatabaseConnection destConnection;
    protected DatabaseTable databaseTable;
    /**
     * Read by restore only when the table already exists: true drops the existing table, false
     * keeps it under a random name. Because it is a boxed Boolean, a null value is unboxed at that
     * point and throws.
     */
    protected Boolean deleteOldObjects = true;
    protected RestoredTable restoredTable;

    /**
     * Leaves the connections and the table unset, so a caller must fill sourceConnection,
     * destConnection and databaseTable before run, because restore reads all three.
     */
    protected DatabaseRestoreTableWorker(TaskExecutionContext ctx) {
        super(ctx);
    }

    protected DatabaseRestoreTableWorker(TaskExecutionContext ctx, DatabaseConnection srcConnection, DatabaseConnection dstConnection, DatabaseTable dbTable) {
        this(ctx);
        this.sourceConnection = srcConnection;
        this.destConnection = dstConnection;
        this.databaseTable = dbTable;
    }

    @Override
    public void run() throws WorkerException, InterruptedException {
        checkInterrupt();
        this.restore();
    }

    protected void restore() throws WorkerException, InterruptedException {
        checkInterrupt();
        // The result record is created first, carrying the table name and schema. Constraints,
        // triggers and indexes are appended to it only as each one is restored.
        this.restoredTable = new RestoredTable(this.databaseTable.getName());
        this.restoredTable.setSchema(this.databaseTable.getSchema());

        // The existing table must be out of the way before the final rename, which reuses its
        // name.
        if (exists(this.destConnection, this.databaseTable.getName())) {
            if (this.deleteOldObjects) {
                info(DROPPING_EXISTING_TABLE, this.databaseTable.getName());
                delete(this.destConnection, this.databaseTable.getName());
            } else {
                // A random UUID with its dashes removed gives a 32-character hexadecimal name. The
                // old table is kept under that name, and the name appears in the log message.
                String oldTableNewName = java.util.UUID.randomUUID().toString().replaceAll("-", "");
                info(RENAMING_EXISTING_TABLE_TO, this.databaseTable.getName(), oldTableNewName);
                rename(this.destConnection, this.databaseTable.getName(), oldTableNewName);
            }
        }

        checkInterrupt();
        info(DISABLING_CONSTRAINTS_ON_DATABASE, this.destConnection.getConnectionInfo().getDatabaseName());
        // Constraints are disabled for the whole database before the temporary table is created.
        // They stay disabled through the load, the rename and the object recreation until
        // enableConstraints at the end.
        disableConstraints(this.destConnection);

        // Data goes into a freshly named table, so the real name is taken only once schema and
        // data are in place. A second random UUID keeps this name distinct from the renamed old
        // table.
        final String restoreTableName = java.util.UUID.randomUUID().toString().replaceAll("-", "");

        checkInterrupt();
        info(CREATING_TEMPORARY_TABLE, restoreTableName);
        // restoreSchema is given the temporary name, not the backed-up name, so the new structure
        // does not collide with anything still using the original name.
        restoreSchema(this.destConnection, this.databaseTable, restoreTableName);

        checkInterrupt();
        info(DISABLING_KEYS_ON_TABLE, restoreTableName);
        // Keys are disabled on the temporary name before the load and re-enabled under the final
        // name after the indexes are rebuilt. enableKeys and disableKeys therefore see two
        // different names for the same table.
        disableKeys(this.destConnection, restoreTableName);

        checkInterrupt();
        info(RESTORING_DATA_FOR_TABLE, restoreTableName);
        // The only step that reads from sourceConnection. srcTable identifies the source rows, and
        // restoreTableName is the destination table they are written into.
        restoreData(this.sourceConnection, this.destConnection, this.databaseTable, restoreTableName);

        checkInterrupt();
        info(RENAMING_TEMPORARY_TABLE_TO, restoreTableName, this.databaseTable.getName());
        // After this rename the table has its original name, so the constraint, trigger and index
        // steps below all pass databaseTable.getName() rather than restoreTableName.
        rename(this.destConnection, restoreTableName, this.databaseTable.getName());

        // Constraints
        if (!this.databaseTable.getConstraints().isEmpty()) {
            info(RESTORING_CONSTRAINTS_ON_TABLE, this.databaseTable.getName());
            // Each constraint is restored and then recorded. If restoreConstraint throws, that
            // constraint and every later one are absent from restoredTable, and none of the
            // remaining steps run, including re-enabling keys and constraints.
            for (DatabaseTableConstraint constraint : this.databaseTable.getConstraints()) {
                checkInterrupt();
                restoreConstraint(this.destConnection, constraint, this.databaseTable.getName());
                this.restoredTable.getRestoredConstraints().add(new RestoredTableConstraint(this.restoredTable, constraint.getName(), constraint.getSchema()));
            }
        } else {
            // An empty list only logs a message; restore still goes on to triggers, indexes and
            // re-enabling.
            info(NO_CONSTRAINTS_TO_RESTORE_ON_TABLE, this.databaseTable.getName());
        }

        // Triggers
        if (!this.databaseTable.getTriggers().isEmpty()) {
            info(RESTORING_TRIGGERS_ON_TABLE, this.databaseTable.getName());
            // Triggers are created after the final rename, so they attach to the original table
            // name. Each record copies the trigger's event and timing along with its name and
            // schema.
            for (DatabaseTableTrigger trigger : this.databaseTable.getTriggers()) {
                checkInterrupt();
                restoreTrigger(this.destConnection, trigger, this.databaseTable.getName());
                this.restoredTable.getRestoredTriggers().add(new RestoredTableTrigger(this.restoredTable, trigger.getName(), trigger.getSchema(), trigger.getEvent(), trigger.getTiming()));
            }
        } else {
            info(NO_TRIGGERS_TO_RESTORE_ON_TABLE, this.databaseTable.getName());
        }

        // Indexes
        if (!this.databaseTable.getIndexes().isEmpty()) {
            info(RESTORING_INDEXES_ON_TABLE, this.databaseTable.getName());
            // Indexes are built after the data load, one call per entry, and before keys are
            // turned back on.
            for (DatabaseTableIndex index : this.databaseTable.getIndexes()) {
                checkInterrupt();
                restoreIndex(this.destConnection, index, this.databaseTable.getName());
                // Each index record keeps the column name, uniqueness flag and index type from the
                // backup metadata.
                this.restoredTable.getRestoredIndexes().add(new RestoredTableIndex(this.restoredTable, index.getName(), index.getColumnName(), index.getUnique(), index.getIndexType()));
            }
        } else {
            info(NO_INDEXES_TO_RESTORE_ON_TABLE, this.databaseTable.getName());
        }

        checkInterrupt();
        info(ENABLING_KEYS_ON_TABLE, this.databaseTable.getName());
        // Keys are re-enabled under the final table name, which by now is the name the temporary
        // table was renamed to.
        enableKeys(this.destConnection, this.databaseTable.getName());

        checkInterrupt();
        info(ENABLING_CONSTRAINTS_ON_DATABASE, this.destConnection.getConnectionInfo().getDatabaseName());
        // Runs last, after every object on the table exists. Any exception or interruption earlier
        // in restore returns before this line is reached.
        enableConstraints(this.destConnection);
    }

    public RestoredTable getRestoredTable() {
        return restoredTable;
    }

    public abstract void delete(DatabaseConnection conn, String tableName) throws InterruptedException, WorkerException;

    public abstract boolean exists(DatabaseConnection conn, String tableName) throws InterruptedException, WorkerException;

    public abstract void flush(DatabaseConnection conn, String tableName) throws InterruptedException, WorkerException;

    public abstract void lock(DatabaseConnection conn, String tableName) throws InterruptedException, WorkerException;

    public abstract void rename(DatabaseConnection conn, String oldTableName, String newTableName) throws InterruptedException, WorkerException;

    public abstract void unlock(DatabaseConnection conn, String tableName) throws InterruptedException, WorkerException;

    public abstract void enableConstraints(DatabaseConnection conn) throws InterruptedException, WorkerException;

    public abstract void disableConstraints(DatabaseConnection conn) throws InterruptedException, WorkerException;

    public abstract void enableKeys(DatabaseConnection conn, String tableName) throws InterruptedException, WorkerException;

    public abstract void disableKeys(DatabaseConnection conn, String tableName) throws InterruptedException, WorkerException;

    public abstract boolean verify(DatabaseTable table, String newTableName) throws InterruptedException, WorkerException;

    public abstract void restoreConstraint(DatabaseConnection conn, DatabaseTableConstraint constraint, String tableName) throws InterruptedException, WorkerException;

    /**
     * Copies the rows of srcTable from srcConn into tableName on dstConn; restore passes the
     * temporary table name here.
     */
    public abstract void restoreData(DatabaseConnection srcConn, DatabaseConnection dstConn, DatabaseTable srcTable, String tableName) throws InterruptedException, WorkerException;

    public abstract void restoreIndex(DatabaseConnection conn, DatabaseTableIndex index, String tableName) throws InterruptedException, WorkerException;

    /**
     * Creates the table structure under tableName instead of the backed-up name, which is how
     * restore builds its temporary copy.
     */
    public abstract void restoreSchema(DatabaseConnection conn, DatabaseTable table, String tableName) throws InterruptedException, WorkerException;

    public abstract void restoreTrigger(DatabaseConnection conn, DatabaseTableTrigger trigger, String tableName) throws InterruptedException, WorkerException;
}

/*
 * Restores one MySQL table by copying its rows into a destination database through a FEDERATED
 * bridge table. restoreData creates the bridge on the source connection, with the source table's
 * columns and a connection string pointing at the destination table, then runs batched INSERT ...
 * SELECT ... LIMIT/OFFSET statements so each inserted row is written to the destination server,
 * and finally drops the bridge. The remaining operations (create schema, toggle keys and foreign
 * key checks, rename, drop, existence check, triggers) open the connection if needed, switch to
 * that connection's database and run one statement, turning driver failures into WorkerException.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.mysql.discovery.MySQLTableDiscovery;
import com.dalralin.backup.server.db.restore.mysql.FederatedConnectionInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableConstraint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTable;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreTableWorker;

import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

public class MySQLRestoreTableWorker extends DatabaseRestoreTableWorker {

	/**
	 * Each message key is paired with its English text by the annotation; the {0}, {1} slots take
	 * the arguments passed to WorkerException, info or setVerboseRunningStatus.
	 */
	@I18NMessage("Could not create federated table ''{0}''")
	public static final String COULD_NOT_CREATE_FEDERATED_TABLE = "Errors.Main.could-not-create-federated-table";

	@I18NMessage("Could not copy rows from table ''{0}'' to table ''{1}''")
	public static final String COULD_NOT_COPY_ROWS_FROM_TABLE_TO_TABLE = "Errors.Main.could-not-copy-rows-from-table-to-table";

	@I18NMessage("Could not connect to source database")
	public static final String COULD_NOT_CONNECT_TO_SOURCE_DATABASE = "Errors.Main.could-not-connect-to-source-database";

	@I18NMessage("Could not connect to destination database")
	public static final String COULD_NOT_CONNECT_TO_DESTINATION_DATABASE = "Errors.Main.could-not-connect-to-destination-database";

	@I18NMessage("Could not restore trigger ''{0}'' on table ''{1}''")
	public static final String COULD_NOT_RESTORE_TRIGGER_ON_TABLE = "Errors.Main.could-not-restore-trigger-on-table";

	/**
	 * Arguments are first row, end row, total rows, source table and bridge table, for example
	 * 10000-20000 of 25000.
	 */
	@I18NMessage("Copying rows {0}-{1} of {2} from table ''{3}'' to table ''{4}''")
	public static final String COPYING_ROWS = "Messages.Main.copying-rows";

	@I18NMessage("Creating federated table ''{0}''")
	public static final String CREATING_FEDERATED_TABLE = "Messages.Main.creating-federated-table";

	@I18NMessage("Dropping federated table ''{0}''")
	public static final String DROPPING_FEDERATED_TABLE = "Messages.Main.dropping-federated-table";

	@I18NMessage("{0} rows restored")
	public static final String ROWS_RESTORED = "Messages.Main.rows-restored";

	/**
	 * The first slot is either " DELAYED " or empty, then the target, the source, the batch size
	 * and the starting row.
	 */
	protected static final String COPY_ROWS_QUERY = "INSERT %s INTO `%s` SELECT * FROM `%s` LIMIT %s OFFSET %s";
	/**
	 * Slots are the bridge name, the column definition, the keyword COMMENT or CONNECTION, and the
	 * URL of the destination table.
	 */
	protected static final String CREATE_FEDERATED_TABLE_QUERY = "CREATE TABLE `%s` %s ENGINE=FEDERATED DEFAULT CHARSET=latin1 %s='%s'";
	protected static final String CREATE_TABLE_QUERY = "CREATE TABLE `%s` %s %s";
	protected static final String DISABLE_FOREIGN_KEYS_QUERY = "SET foreign_key_checks = 0";
	protected static final String DISABLE_KEYS_QUERY = "/*!40000 ALTER TABLE `%s` DISABLE KEYS */";
	protected static final String DROP_TABLE_QUERY = "DROP TABLE `%s`";
	protected static final String ENABLE_FOREIGN_KEYS_QUERY = "SET foreign_key_checks = 1";
	protected static final String ENABLE_KEYS_QUERY = "/*!40000 ALTER TABLE `%s` ENABLE KEYS */";
	protected static final String RENAME_TABLE_QUERY = "rename table `%s` TO `%s`";
	protected static final String USE_DATABASE_QUERY = "use `%s`";
	/**
	 * Key in the table's stats map whose string value holds the source row count used by
	 * restoreData.
	 */
	protected static final String TABLE_ROW_COUNT_KEY = "TABLE_ROWS";

	protected String sourceDBName;
	protected String destDBName;
	/**
	 * When true, copyRows inserts with DELAYED.
	 */
	protected Boolean useDelayedInsert = false;
	/**
	 * Rows per copy pass; used both as the LIMIT and as the step added to the offset.
	 */
	protected Long bulkSelectSize = 10000L;

	protected MySQLRestoreTableWorker(TaskExecutionContext ctx) {
		super(ctx);
	}

	public MySQLRestoreTableWorker(TaskExecutionContext ctx, DatabaseConnection sourceConnection, DatabaseConnection destDBConnection, DatabaseTable sourceTable) {
		super(ctx, sourceConnection, destDBConnection, sourceTable);
	}

	public Boolean getUseDelayedInsert() {
		return useDelayedInsert;
	}

	public void setUseDelayedInsert(Boolean useDelayedInsert) {
		this.useDelayedInsert = useDelayedInsert;
	}

	public Long getBulkSelectSize() {
		return bulkSelectSize;
	}

	public void setBulkSelectSize(Long bulkSelectSize) {
		this.bulkSelectSize = bulkSelectSize;
	}

	@Override
	public void delete(DatabaseConnection connection, String fromTableName)
			throws InterruptedException, WorkerException {
		// Every operation checks for interruption before connecting, so a stopped task sends no
		// further SQL.
		checkInterrupt();
		try {
			if(!connection.connected()) {
				connection.connect();
			}
			// Table names in these statements are unqualified, so the connection must first switch
			// to its own database.
			String useQuery = String.format(USE_DATABASE_QUERY, connection.getConnectionInfo().getDatabaseName());
			connection.exec(useQuery);

			String query = String.format(DROP_TABLE_QUERY, fromTableName);
			connection.exec(query);
		} catch (DatabaseInstanceException e) {
			// Both failure types map to the same message key with the table name.
			throw new WorkerException(e, COULD_NOT_DROP_TABLE, fromTableName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_DROP_TABLE, fromTableName);
		}
	}

	@Override
	public void disableConstraints(DatabaseConnection connection)
			throws InterruptedException, WorkerException {
		checkInterrupt();

		String dbName = connection.getConnectionInfo().getDatabaseName();

		try {
			if(!connection.connected()) {
				connection.connect();
			}

			String useQuery = String.format(USE_DATABASE_QUERY, dbName);
			connection.exec(useQuery);

			// foreign_key_checks is a session variable, so it only affects statements later run on
			// this same connection.
			connection.exec(DISABLE_FOREIGN_KEYS_QUERY);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_DISABLE_CONSTRAINTS_ON_DATABASE, dbName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_DISABLE_CONSTRAINTS_ON_DATABASE, dbName);
		}
	}

	@Override
	public void disableKeys(DatabaseConnection connection, String tableName)
			throws InterruptedException, WorkerException {
		checkInterrupt();
		String dbName = connection.getConnectionInfo().getDatabaseName();

		try {
			if(!connection.connected()) {
				connection.connect();
			}

			String useQuery = String.format(USE_DATABASE_QUERY, dbName);
			connection.exec(useQuery);

			// DISABLE KEYS defers updates of non-unique indexes until enableKeys runs ENABLE KEYS
			// on the same table.
			String query = String.format(DISABLE_KEYS_QUERY, tableName);
			connection.exec(query);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_DISABLE_KEYS_ON_TABLE, tableName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_DISABLE_KEYS_ON_TABLE, tableName);
		}
	}

	@Override
	public void enableConstraints(DatabaseConnection connection)
			throws InterruptedException, WorkerException {
		checkInterrupt();

		String dbName = connection.getConnectionInfo().getDatabaseName();

		try {
			if(!connection.connected()) {
				connection.connect();
			}

			String useQuery = String.format(USE_DATABASE_QUERY, dbName);
			connection.exec(useQuery);

			// Turns foreign key checks back on for this connection's session after the data load.
			connection.exec(ENABLE_FOREIGN_KEYS_QUERY);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_ENABLE_CONSTRAINTS_ON_DATABASE, dbName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_ENABLE_CONSTRAINTS_ON_DATABASE, dbName);
		}
	}

	@Override
	public void enableKeys(DatabaseConnection connection, String tableName)
			throws InterruptedException, WorkerException {
		checkInterrupt();
		String dbName = connection.getConnectionInfo().getDatabaseName();

		try {
			if(!connection.connected()) {
				connection.connect();
			}

			String useQuery = String.format(USE_DATABASE_QUERY, dbName);
			connection.exec(useQuery);

			String query = String.format(ENABLE_KEYS_QUERY, tableName);
			connection.exec(query);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_ENABLE_KEYS_ON_TABLE, tableName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_ENABLE_KEYS_ON_TABLE, tableName);
		}
	}

	@Override
	public void flush(DatabaseConnection connection, String fromTableName)
			throws InterruptedException, WorkerException {
	}

	@Override
	public void lock(DatabaseConnection connection, String onTableName)
			throws WorkerException {
	}

	@Override
	public void rename(DatabaseConnection connection, String fromTableName,
			String toTableName) throws InterruptedException, WorkerException {
		checkInterrupt();

		String dbName = connection.getConnectionInfo().getDatabaseName();
		try {
			if(!connection.connected()) {
				connection.connect();
			}

			String useQuery = String.format(USE_DATABASE_QUERY, dbName);
			connection.exec(useQuery);

			// For example, renaming `orders` to `orders_old` inside the connection's database.
			String query = String.format(RENAME_TABLE_QUERY, fromTableName, toTableName);
			connection.exec(query);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_RENAME_TABLE_TO, fromTableName, toTableName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_RENAME_TABLE_TO, fromTableName, toTableName);
		}
	}

	@Override
	public void restoreConstraint(DatabaseConnection connection,
			DatabaseTableConstraint constraint, String onTableName)
					throws InterruptedException, WorkerException {
	}

	@Override
	public void restoreData(DatabaseConnection sourceConnection,
			DatabaseConnection destConnection, DatabaseTable sourceTable,
			String destTableName) throws InterruptedException, WorkerException {
		checkInterrupt();
		// A source table "orders" gets the bridge "orders_federated", created on the source
		// connection.
		String federatedTableName = sourceTable.getName() + "_federated";

		// Connection failures get their own message keys, separate from failures of the copy
		// itself.
		if(!sourceConnection.connected()) {
			try {
				sourceConnection.connect();
			} catch (DatabaseInstanceException e) {
				throw new WorkerException(e, COULD_NOT_CONNECT_TO_SOURCE_DATABASE);
			} catch (SQLException e) {
				throw new WorkerException(e, COULD_NOT_CONNECT_TO_SOURCE_DATABASE);
			}
		}

		checkInterrupt();

		if (!destConnection.connected()) {
			try {
				destConnection.connect();
			} catch (DatabaseInstanceException e) {
				throw new WorkerException(e, COULD_NOT_CONNECT_TO_DESTINATION_DATABASE);
			} catch (SQLException e) {
				throw new WorkerException(e, COULD_NOT_CONNECT_TO_DESTINATION_DATABASE);
			}
		}

		checkInterrupt();

		// The bridge is described with the destination's user name, port, database name and
		// password, so its URL addresses the destination table.
		FederatedConnectionInfo fedConnection = new FederatedConnectionInfo();
		fedConnection.setUserName(destConnection.getConnectionInfo().getUserName());
		fedConnection.setPort(destConnection.getConnectionInfo().getPort());
		fedConnection.setDatabaseName(destConnection.getConnectionInfo().getDatabaseName());
		fedConnection.setPassword(destConnection.getConnectionInfo().getPassword());

		// The version comes from the source table's instance because the bridge is created on the
		// source server, which must accept the chosen keyword.
		MySQLDatabaseInstance instance = (MySQLDatabaseInstance) sourceTable.getDatabase().getDatabaseInstance();
		Integer versionMajor = instance.getVersionMajor();
		Integer versionMinor = instance.getVersionMinor();
		Integer versionRevision = instance.getVersionRevision();

		String connectionKeyword = null;

		// MySQL 5.0.13 and older take the federated connection string as a COMMENT
		if(versionMajor == 5 && versionMinor == 0 && versionRevision <= 13) {
			// 5.0.0 through 5.0.13 land here, so 5.0.9 yields COMMENT='<url>'.
			connectionKeyword = "COMMENT";
		} else {
			// Any other version, such as 5.0.14 or 5.1.30, yields CONNECTION='<url>'.
			connectionKeyword = "CONNECTION";
		}

		checkInterrupt();
		// Yields for example CREATE TABLE `orders_federated` <columns> ENGINE=FEDERATED DEFAULT
		// CHARSET=latin1 CONNECTION='<url>'; the cast needs a MySQLDatabaseTable.
		String federatedTableSQL = String.format(CREATE_FEDERATED_TABLE_QUERY, federatedTableName, ((MySQLDatabaseTable)sourceTable).getSchemaColumns(),
				connectionKeyword, fedConnection.getDatabaseURL(destTableName));

		info(CREATING_FEDERATED_TABLE, federatedTableName);
		// createFederatedTable first drops any table with the bridge's name, so a leftover bridge
		// from an earlier run does not block creation.
		createFederatedTable(sourceConnection, federatedTableName, federatedTableSQL);

		// The count comes from the stored stats as a string; a count of 0 skips the loop, but the
		// bridge is still created and dropped.
		long sourceTableRowCount = Long.parseLong(sourceTable.getStats().get(TABLE_ROW_COUNT_KEY));
		long curRow = 0;

		// The total is set before copying so progress reports have a denominator from the first
		// pass.
		restoredTable.setTotalRowCount(sourceTableRowCount);
		// 25000 rows with batches of 10000 take three passes, at offsets 0, 10000 and 20000. The
		// restored counter advances by the rows each pass copies (5000 on the last one here).
		while(curRow < sourceTableRowCount) {
			checkInterrupt();
			// Caps the reported size of the last pass at the rows left, for example min(10000,
			// 25000 - 20000) = 5000.
			long passRows = Math.min(bulkSelectSize, sourceTableRowCount - curRow);
			setVerboseRunningStatus(COPYING_ROWS, curRow, curRow + passRows, sourceTableRowCount, sourceTable.getName(), federatedTableName);
			// Reads from the source table and inserts into the bridge, so rows move to the
			// destination; the last pass still asks for a full batch and gets only the rows left.
			this.copyRows(sourceConnection, sourceTable.getName(), federatedTableName, bulkSelectSize, curRow);
			this.restoredTable.incrementRestoredRowCount(passRows);
			// Advances by a full batch; the loop ends once curRow reaches or passes the row count.
			curRow += bulkSelectSize;
		}

		info(ROWS_RESTORED, restoredTable.getRestoredRowCount());
		checkInterrupt();
		info(DROPPING_FEDERATED_TABLE, federatedTableName);
		// Dropping the bridge on the source server removes only the FEDERATED definition; the
		// copied rows stay in the destination table.
		this.delete(sourceConnection, federatedTableName);
	}

	@Override
	public void restoreIndex(DatabaseConnection connection,
			DatabaseTableIndex index, String onTableName)
					throws InterruptedException, WorkerException {
	}

	@Override
	public void restoreSchema(DatabaseConnection connection, DatabaseTable table, String destTableName)
			throws InterruptedException, WorkerException {
		checkInterrupt();

		String dbName = connection.getConnectionInfo().getDatabaseName();

		try {
			if(!connection.connected()) {
				connection.connect();
			}

			String useQuery = String.format(USE_DATABASE_QUERY, dbName);
			connection.exec(useQuery);

			MySQLDatabaseTable sourceTable = (MySQLDatabaseTable) table;
			// Yields CREATE TABLE `<destTableName>` <columns> <table options>, built from the
			// source table's stored schema.
			String query = String.format(CREATE_TABLE_QUERY, destTableName, sourceTable.getSchemaColumns(), sourceTable.getSchemaMetadata());

			connection.exec(query);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_RESTORE_TABLE_SCHEMA_FOR_TABLE, table.getName());
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_RESTORE_TABLE_SCHEMA_FOR_TABLE, table.getName());
		}
	}

	@Override
	public void restoreTrigger(DatabaseConnection connection, DatabaseTableTrigger trigger, String onTableName)
			throws InterruptedException, WorkerException {
		checkInterrupt();

		// The trigger is restored by a separate worker on the same connection, pointed at the
		// table the trigger should attach to.
		MySQLRestoreTriggerWorker worker = new MySQLRestoreTriggerWorker(ctx, connection, trigger);
		worker.setTempTableName(onTableName);
		try {
			worker.run();
		} catch (WorkerException e) {
			// The inner failure is kept as the cause and tagged with both the trigger and the
			// table name.
			throw new WorkerException(e, COULD_NOT_RESTORE_TRIGGER_ON_TABLE, trigger.getName(), onTableName);
		}
	}

	@Override
	public boolean exists(DatabaseConnection connection, String tableName)
			throws InterruptedException, WorkerException {
		checkInterrupt();
		String dbName = connection.getConnectionInfo().getDatabaseName();

		try {
			// The discovery runs on the given connection and is pointed at that connection's
			// database name.
			MySQLTableDiscovery discovery = new MySQLTableDiscovery(tableName, connection);
			discovery.setDatabaseName(dbName);

			return discovery.exists();
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_CHECK_TO_SEE_IF_TABLE_EXISTS, tableName);
		}
	}

	@Override
	public void unlock(DatabaseConnection connection, String onTableName)
			throws InterruptedException, WorkerException {
	}

	@Override
	public boolean verify(DatabaseTable table, String tableName)
			throws InterruptedException, WorkerException {
		return true;
	}

	protected void copyRows(DatabaseConnection connection, String fromTableName, String destTableName, long limit, long offset) throws InterruptedException, WorkerException {
		checkInterrupt();
		String dbName = connection.getConnectionInfo().getDatabaseName();

		try {
			if (!connection.connected()) {
				connection.connect();
			}

			String useQuery = String.format(USE_DATABASE_QUERY, dbName);
			connection.exec(useQuery);

			// With limit 10000 and offset 20000 this gives INSERT  INTO `orders_federated` SELECT
			// * FROM `orders` LIMIT 10000 OFFSET 20000.
			String query = String.format(
					COPY_ROWS_QUERY,
					useDelayedInsert ? " DELAYED " : "",
					destTableName,
					fromTableName,
					limit,
					offset
					);

			connection.exec(query);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_COPY_ROWS_FROM_TABLE_TO_TABLE, fromTableName, destTableName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_COPY_ROWS_FROM_TABLE_TO_TABLE, fromTableName, destTableName);
		}
	}

	protected void createFederatedTable(DatabaseConnection connection, String tableName, String tableSQL) throws InterruptedException, WorkerException {
		checkInterrupt();
		String dbName = connection.getConnectionInfo().getDatabaseName();
		try {
			if(!connection.connected()) {
				connection.connect();
			}

			String useQuery = String.format(USE_DATABASE_QUERY, dbName);
			connection.exec(useQuery);

			// A failed drop, for example because no bridge is left over, is ignored so creation
			// can go ahead.
			try {
				String dropQuery = String.format(DROP_TABLE_QUERY, tableName);
				connection.exec(dropQuery);
			} catch (Exception e) {
				// ignore
			}
			// Unlike the drop, a failure here is raised as COULD_NOT_CREATE_FEDERATED_TABLE.
			connection.exec(tableSQL);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_CREATE_FEDERATED_TABLE, tableName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_CREATE_FEDERATED_TABLE, tableName);
		}
	}
}

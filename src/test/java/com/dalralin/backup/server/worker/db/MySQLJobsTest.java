/*
 * Exercises discovery and restore workers with two MariaDbServer instances: source holds a shop
 * database with two tables, a trigger, a view and a stored procedure, and destination receives the
 * copy. Class setup starts Hibernate over a Derby database in a temporary folder and persists one
 * TaskExecutionContext passed to every worker. Discovery results go through
 * DatabaseFacade.translateForMetaData, then the restore runs database, tables, view and procedure
 * in that order; teardown stops both servers, then Hibernate, then Derby.
 */
package com.dalralin.backup.server.worker.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.MariaDbServer;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;
import com.dalralin.backup.server.db.mysql.discovery.MySQLTableDiscovery;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.HibernateWrapper;
import com.dalralin.backup.server.facade.DatabaseFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.RestoredTable;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.BaseTask;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreDatabaseWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreStoredProcedureWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreTablesWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreViewWorker;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Discovery on a live MariaDB server and the restore of a database from it (the temporary
 * instance, with FEDERATED) to a second server (the destination). The workers run in a task's
 * context, whose log messages go into the server's database (Derby).
 */
public class MySQLJobsTest {
	private static final int ROWS = 12000; // more than one batch of MySQLRestoreTableWorker (10000)

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static String serverDbUrl;
	private static TaskExecutionContext ctx;
	private static MariaDbServer source;
	private static MariaDbServer destination;

	@BeforeClass
	public static void start() throws Exception {
		// Set before Hibernate starts Derby, so Derby's log goes into the class temporary folder.
		System.setProperty("derby.stream.error.file", new File(temp.getRoot(), "derby.log").getPath());
		// Kept without attributes: create=true is appended for Hibernate below, and shutdown=true
		// for the final shutdown in stop.
		serverDbUrl = "jdbc:derby:" + new File(temp.getRoot(), "server").getAbsolutePath();
		File config = temp.newFile("hibernate.properties");
		try (Writer out = new FileWriter(config)) {
			out.write("hibernate.connection.url=" + serverDbUrl + ";create=true\n");
		}
		HibernateWrapper.getInstance().setConfigFilePath(config.getPath());
		HibernateWrapper.getInstance().start();
		DiskSafeTaskInstance task = new DiskSafeTaskInstance();
		task.setDescription("database restore");
		ctx = new TaskExecutionContext();
		// The task under TASK_INSTANCE_DETAILS_KEY describes the context, which is persisted once
		// and shared by every worker in the class.
		ctx.addContextData(BaseTask.TASK_INSTANCE_DETAILS_KEY, task);
		EntityManagerFacade.persist(ctx);

		source = new MariaDbServer(true);
		destination = new MariaDbServer(false);
		// Rows come from MariaDB's seq_1_to_N sequence table: id runs 1 to ROWS, customer is 1 +
		// id % 2 (id 1 gives 2, id 2 gives 1), both present in customers, and note is 'n' followed
		// by the id. The trigger is created after the insert, so these notes are not replaced by
		// 'new'.
		source.exec("CREATE DATABASE shop",
				"CREATE TABLE shop.customers (id INT PRIMARY KEY) ENGINE=InnoDB",
				"CREATE TABLE shop.orders (id INT PRIMARY KEY, customer INT, note VARCHAR(20), KEY by_customer (customer, note),"
						+ " CONSTRAINT fk_customer FOREIGN KEY (customer) REFERENCES customers (id)) ENGINE=InnoDB COMMENT='orders (all)'",
				"INSERT INTO shop.customers VALUES (1), (2)",
				"INSERT INTO shop.orders SELECT seq, 1 + seq % 2, CONCAT('n', seq) FROM shop.seq_1_to_" + ROWS,
				"CREATE TRIGGER shop.stamp BEFORE INSERT ON shop.orders FOR EACH ROW SET NEW.note = 'new'",
				"CREATE VIEW shop.big_orders AS SELECT id FROM shop.orders WHERE id > 100",
				"CREATE PROCEDURE shop.order_count(OUT n INT) BEGIN SELECT COUNT(*) INTO n FROM orders; END");
	}

	@AfterClass
	public static void stop() throws Exception {
		// A server is null when setup failed before creating it.
		if (source != null) {
			source.stop();
		}
		if (destination != null) {
			destination.stop();
		}
		HibernateWrapper.getInstance().shutdown();
		try {
			DriverManager.getConnection(serverDbUrl + ";shutdown=true");
		} catch (SQLException shutDown) {
			// Derby reports a database that shut down as an exception
		}
	}

	private static DatabaseConnection connect(MariaDbServer server, String databaseName) {
		// server.info builds the connection settings; null is passed where no database is chosen
		// yet, as for discovery and for creating shop.
		return DatabaseConnectionFactory.getDatabaseConnection(server.info(databaseName));
	}

	private static InstanceDiscovery discoverInstance() throws Exception {
		DatabaseInstanceDiscoveryWorker worker = new DatabaseInstanceDiscoveryWorker(ctx, connect(source, null));
		worker.run();
		return worker.getInstanceDiscovery();
	}

	private static DatabaseDiscovery discoverShop(InstanceDiscovery instance) throws Exception {
		for (DatabaseDiscovery database : instance.getDatabases()) {
			if (database.getName().equals("shop")) {
				// Uses the connection the instance discovery opened; only shop is discovered in
				// depth.
				DatabaseDiscoveryWorker worker = new DatabaseDiscoveryWorker(ctx, instance.getConnection(), database, true);
				worker.run();
				return worker.getDatabaseDiscovery();
			}
		}
		throw new AssertionError("shop not discovered");
	}

	@Test
	public void instanceDiscoveryReadsVersionSettingsAndDatabases() throws Exception {
		InstanceDiscovery instance = discoverInstance();
		String version = source.query("SELECT VERSION()");
		// Only the part of VERSION() before its first '-' is compared with major.minor.revision.
		assertEquals(version.substring(0, version.indexOf('-')),
				instance.getVersionMajor() + "." + instance.getVersionMinor() + "." + instance.getVersionRevision());
		assertEquals(source.query("SELECT @@datadir"), instance.getDataDir());
		assertEquals("ON", instance.getConfiguration().get("innodb_file_per_table"));
		assertEquals("ibdata1:12M:autoextend", instance.getConfiguration().get("innodb_data_file_path"));
		assertEquals("1", instance.getConfiguration().get("innodb_log_files_in_group")); // not reported by MariaDB 10.11
		ArrayList<String> names = new ArrayList<String>();
		for (DatabaseDiscovery database : instance.getDatabases()) {
			names.add(database.getName());
		}
		// The system database mysql stays in the list, while information_schema is left out.
		assertTrue(names.toString(), names.contains("shop") && names.contains("mysql") && !names.contains("information_schema"));
	}

	@Test
	public void databaseDiscoveryReadsTablesViewsProceduresTriggersAndIndexes() throws Exception {
		DatabaseDiscovery shop = discoverShop(discoverInstance());
		assertEquals(2, shop.getTables().size());
		MySQLTableDiscovery orders = shop.getTables().get(1);
		assertEquals("orders", orders.getName());
		assertEquals("InnoDB", orders.getEngine());
		assertEquals(Integer.toString(ROWS), orders.getStats().get(MySQLTableDiscovery.TABLE_ROWS));
		// The column part runs from its opening parenthesis through the foreign key's closing one,
		// and the metadata part starts with the engine and ends with the comment, the parentheses
		// inside the comment kept.
		assertTrue(orders.getSchemaColumns(), orders.getSchemaColumns().startsWith("(\n  `id` int(11) NOT NULL,")
				&& orders.getSchemaColumns().endsWith("REFERENCES `customers` (`id`)\n)"));
		assertTrue(orders.getSchemaMetadata(), orders.getSchemaMetadata().startsWith("ENGINE=InnoDB")
				&& orders.getSchemaMetadata().endsWith("COMMENT='orders (all)'"));
		assertEquals("fk_customer", orders.getConstraints().get(0).getName());
		// by_customer is expected before PRIMARY, and a multi-column index gives its columns
		// comma-joined in key order.
		assertEquals("by_customer", orders.getIndexes().get(0).getName());
		assertEquals("customer,note", orders.getIndexes().get(0).getColumnName());
		assertEquals("PRIMARY", orders.getIndexes().get(1).getName());
		assertTrue(orders.getIndexes().get(1).getUnique());
		assertEquals("stamp", orders.getTriggers().get(0).getName());
		assertEquals("BEFORE", orders.getTriggers().get(0).getTiming());
		assertEquals("INSERT", orders.getTriggers().get(0).getEvent());
		// The trigger's schema holds only its body, without the CREATE TRIGGER header.
		assertEquals("SET NEW.note = 'new'", orders.getTriggers().get(0).getSchema());
		assertEquals("big_orders", shop.getViews().get(0).getName());
		assertEquals("order_count", shop.getStoredProcedures().get(0).getName());
		assertTrue(shop.getStoredProcedures().get(0).getSchema().contains("PROCEDURE `order_count`(OUT n INT)"));
	}

	/** The database restore as DatabaseRestoreTask runs it, from what discovery put into the metadata. */
	@Test
	public void restoreCopiesTablesViewsAndProceduresToTheDestination() throws Exception {
		InstanceDiscovery instance = discoverInstance();
		Database shop = DatabaseFacade.translateForMetaData(discoverShop(instance));
		shop.setDatabaseInstance(DatabaseFacade.translateForMetaData(instance));
		// An older orders table with other columns is in the way on the destination.
		destination.exec("CREATE DATABASE shop", "CREATE TABLE shop.orders (old INT)", "INSERT INTO shop.orders VALUES (7)");

		DatabaseConnection dest = connect(destination, null);
		new MySQLRestoreDatabaseWorker(ctx, dest, shop, false).run();
		// The table, view and procedure workers run with shop as this connection's database, set
		// only after the database worker ran.
		dest.getConnectionInfo().setDatabaseName("shop");

		MySQLRestoreTablesWorker tables = new MySQLRestoreTablesWorker(ctx, null, dest, new ArrayList<DatabaseTable>(shop.getTables()));
		// Tables are copied from source, acting as the temporary instance; its address, port and
		// credentials are set on the worker before run.
		tables.setTempInstanceHostname("127.0.0.1");
		tables.setTempInstancePortNumber(source.getPort());
		tables.setTempInstanceUsername(MariaDbServer.USER);
		tables.setTempInstancePassword(MariaDbServer.PASSWORD);
		tables.run();
		assertEquals(2, tables.getRestoredTables().size());
		for (RestoredTable restored : tables.getRestoredTables()) {
			assertNull(restored.getName(), restored.getAlert());
		}
		// Restored tables follow the metadata's table order: customers with 2 rows, then orders
		// with ROWS.
		assertEquals(2L, tables.getRestoredTables().get(0).getRestoredRowCount());
		assertEquals(ROWS, tables.getRestoredTables().get(1).getRestoredRowCount());

		assertEquals("customers,orders", destination.query("SELECT GROUP_CONCAT(TABLE_NAME ORDER BY TABLE_NAME) FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'shop'"));
		// COUNT(DISTINCT id) needs an id column, so it also shows that the older orders table with
		// only column old was replaced.
		assertEquals(Integer.toString(ROWS), destination.query("SELECT COUNT(DISTINCT id) FROM shop.orders"));
		// The last note is still n12000, so the rows were not inserted while the stamp trigger was
		// in place, which is checked to exist on the destination next.
		assertEquals("n" + ROWS, destination.query("SELECT note FROM shop.orders ORDER BY id DESC LIMIT 1"));
		assertEquals("stamp", destination.query("SELECT TRIGGER_NAME FROM information_schema.TRIGGERS WHERE EVENT_OBJECT_TABLE = 'orders'"));
		// Only orders matches orders% on the source, so the copy left no extra orders-named table
		// there.
		assertEquals("orders", source.query("SELECT GROUP_CONCAT(TABLE_NAME) FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'shop' AND TABLE_NAME LIKE 'orders%'"));

		new MySQLRestoreViewWorker(ctx, dest, shop.getViews().get(0)).run();
		new MySQLRestoreStoredProcedureWorker(ctx, dest, shop.getStoredProcedures().get(0)).run();
		// big_orders keeps ids above 100: 12000 - 100 = 11900 rows.
		assertEquals(Integer.toString(ROWS - 100), destination.query("SELECT COUNT(*) FROM shop.big_orders"));
		// The restored procedure counts the destination's orders into @n, which the second
		// statement reads.
		assertEquals(Integer.toString(ROWS), destination.query("CALL shop.order_count(@n)", "SELECT @n"));
	}

	/** The temporary instance refuses the copy: the table is kept as unsuccessful, with its alert. */
	@Test
	public void aTableWhoseCopyFailsIsUnsuccessful() throws Exception {
		Database shop = DatabaseFacade.translateForMetaData(discoverShop(discoverInstance()));
		destination.exec("CREATE DATABASE refused");
		DatabaseConnection dest = connect(destination, "refused");
		// Only the first table is restored, into a new empty database named refused, with a wrong
		// password for the source.
		MySQLRestoreTablesWorker tables = new MySQLRestoreTablesWorker(ctx, null, dest, new ArrayList<DatabaseTable>(shop.getTables().subList(0, 1)));
		tables.setTempInstanceHostname("127.0.0.1");
		tables.setTempInstancePortNumber(source.getPort());
		tables.setTempInstanceUsername(MariaDbServer.USER);
		tables.setTempInstancePassword("wrong");
		tables.run();
		RestoredTable restored = tables.getRestoredTables().get(0);
		// run still returns: the failed copy is recorded on the RestoredTable as unsuccessful with
		// an alert rather than thrown.
		assertFalse(restored.getSuccessful());
		assertNotNull(restored.getAlert());
	}

	/**
	 * A minute at most, so a connection attempt that hangs fails the test instead of blocking the
	 * run.
	 */
	@Test(timeout = 60000)
	public void wrongPasswordEndsInAnExceptionThatNamesTheFailure() throws Exception {
		MySQLDatabaseConnectionInfo info = source.info(null);
		info.setPassword("wrong");
		try {
			new DatabaseInstanceDiscoveryWorker(ctx, DatabaseConnectionFactory.getDatabaseConnection(info)).run();
			fail();
		} catch (WorkerException e) {
			assertEquals(DatabaseInstanceDiscoveryWorker.COULD_NOT_DISCOVER_DATABASE_INSTANCE, e.getMsgKey());
			// The worker's exception wraps the connection's DatabaseInstanceException, whose
			// fourth variable argument carries the server's error text.
			DatabaseInstanceException cause = (DatabaseInstanceException) e.getCause();
			assertEquals(DatabaseConnection.COULD_NOT_CONNECT_TO_DATABASE_SERVER, cause.getMsgKey());
			assertTrue(cause.getVarArgs()[3].toString(), cause.getVarArgs()[3].toString().contains("Access denied"));
		}
	}
}

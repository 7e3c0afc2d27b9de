package com.dalralin.backup.server.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;
import com.dalralin.backup.server.db.mysql.discovery.MySQLTableDiscovery;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseConnectionTest {
	private static MariaDbServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new MariaDbServer(false);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test(timeout = 60000)
	public void wrongPasswordEndsInAnExceptionThatNamesTheFailure() throws Exception {
		MySQLDatabaseConnectionInfo info = server.info(null);
		info.setPassword("wrong");
		DatabaseConnection connection = DatabaseConnectionFactory.getDatabaseConnection(info);
		try {
			connection.exec("SELECT 1");
			fail();
		} catch (DatabaseInstanceException e) {
			assertEquals(DatabaseConnection.COULD_NOT_CONNECT_TO_DATABASE_SERVER, e.getMsgKey());
			assertTrue(e.getVarArgs()[3].toString(), e.getVarArgs()[3].toString().contains("Access denied"));
		}
		assertFalse(connection.connected());
	}

	@Test
	public void tableDiscovery() throws Exception {
		server.exec("CREATE DATABASE shop", "CREATE TABLE shop.customers (id INT PRIMARY KEY) ENGINE=InnoDB",
				"CREATE TABLE shop.orders (id INT PRIMARY KEY, customer INT, note VARCHAR(20) COMMENT 'a (b)', KEY by_customer (customer, note),"
						+ " CONSTRAINT fk_customer FOREIGN KEY (customer) REFERENCES customers (id)) ENGINE=InnoDB COMMENT='x (y)'",
				"INSERT INTO shop.customers VALUES (1)", "INSERT INTO shop.orders VALUES (1, 1, 'a'), (2, 1, 'b')",
				"CREATE TRIGGER shop.stamp BEFORE INSERT ON shop.orders FOR EACH ROW SET NEW.note = 'new'");
		MySQLTableDiscovery table = new MySQLTableDiscovery("orders", DatabaseConnectionFactory.getDatabaseConnection(server.info("shop")));
		table.setDatabaseName("shop");
		assertTrue(table.exists());
		table.discover();
		System.out.println(table.getSchemaColumns() + "|" + table.getSchemaMetadata());
		assertEquals("InnoDB", table.getEngine());
		assertEquals("2", table.getStats().get(MySQLTableDiscovery.TABLE_ROWS));
	}
}

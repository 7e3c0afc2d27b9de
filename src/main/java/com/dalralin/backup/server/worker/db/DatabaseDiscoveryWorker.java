/*
 * Fills a DatabaseDiscovery from a MySQL server's information_schema. run first reads the base
 * tables, creating a MySQLTableDiscovery for each and calling its discover only when detailed is
 * set. It then reads the views with their definitions, then each stored procedure's CREATE
 * statement. Everything is appended, in name order, to the lists of the DatabaseDiscovery it was
 * given. SQL and connection failures become a WorkerException naming the database.
 */
package com.dalralin.backup.server.worker.db;

import static com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection.quoteIdentifier;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.mysql.discovery.MySQLTableDiscovery;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

/**
 * Reads the tables, views and stored procedures of one MySQL database. When detailed, each table's
 * engine, schema, row count, constraints, indexes and triggers are read as well.
 */
public class DatabaseDiscoveryWorker extends BaseWorker {
	@I18NMessage("Could not discover database ''{0}''")
	public static final String COULD_NOT_DISCOVER_DATABASE = "Errors.Main.could-not-discover-database";

	/**
	 * TABLE_TYPE 'BASE TABLE' keeps views out of the table list; the views are read separately
	 * with VIEWS_QUERY.
	 */
	protected static final String TABLES_QUERY = "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = ? ORDER BY TABLE_NAME";
	protected static final String VIEWS_QUERY = "SELECT TABLE_NAME, VIEW_DEFINITION FROM information_schema.VIEWS WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME";
	protected static final String PROCEDURES_QUERY = "SELECT ROUTINE_NAME FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = ? ORDER BY ROUTINE_NAME";

	protected DatabaseConnection connection;
	protected DatabaseDiscovery databaseDiscovery;
	protected boolean detailed;

	public DatabaseDiscoveryWorker(TaskExecutionContext ctx, DatabaseConnection connection, DatabaseDiscovery databaseDiscovery, boolean detailed) {
		super(ctx);
		this.connection = connection;
		this.databaseDiscovery = databaseDiscovery;
		this.detailed = detailed;
	}

	@Override
	public void run() throws WorkerException, InterruptedException {
		checkInterrupt();
		String dbName = databaseDiscovery.getName();
		try {
			// names reads all the names and closes its statement before the first table is
			// discovered, so the name query is finished before any table's own queries run.
			for (String tableName : names(TABLES_QUERY, dbName, "BASE TABLE")) {
				checkInterrupt();
				MySQLTableDiscovery table = new MySQLTableDiscovery(tableName, connection);
				table.setDatabaseName(dbName);
				if (detailed) {
					table.discover();
				}
				databaseDiscovery.getTables().add(table);
			}

			checkInterrupt();
			// Views take only one parameter, so they do not go through names.
			PreparedStatement views = connection.open().prepareStatement(VIEWS_QUERY);
			try {
				views.setString(1, dbName);
				ResultSet rs = views.executeQuery();
				while (rs.next()) {
					databaseDiscovery.getViews().add(new DatabaseDiscovery.SchemaObject(rs.getString(1), rs.getString(2)));
				}
			} finally {
				// Closing the statement also closes its ResultSet, per JDBC.
				views.close();
			}

			for (String procedureName : names(PROCEDURES_QUERY, dbName, "PROCEDURE")) {
				checkInterrupt();
				Statement statement = connection.open().createStatement();
				try {
					// Names cannot be bound as parameters in SHOW statements, so both are passed
					// through quoteIdentifier.
					ResultSet rs = statement.executeQuery("SHOW CREATE PROCEDURE " + quoteIdentifier(dbName) + "." + quoteIdentifier(procedureName));
					rs.next();
					// Column 3 of SHOW CREATE PROCEDURE holds the Create Procedure text.
					databaseDiscovery.getStoredProcedures().add(new DatabaseDiscovery.SchemaObject(procedureName, rs.getString(3)));
				} finally {
					statement.close();
				}
			}
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_DISCOVER_DATABASE, dbName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_DISCOVER_DATABASE, dbName);
		}
	}

	private List<String> names(String query, String dbName, String type) throws DatabaseInstanceException, SQLException {
		List<String> names = new ArrayList<String>();
		// Both queries used here take the database name as parameter 1 and the type as parameter
		// 2.
		PreparedStatement statement = connection.open().prepareStatement(query);
		try {
			statement.setString(1, dbName);
			statement.setString(2, type);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				names.add(rs.getString(1));
			}
		} finally {
			statement.close();
		}
		return names;
	}

	public DatabaseDiscovery getDatabaseDiscovery() {
		return databaseDiscovery;
	}
}

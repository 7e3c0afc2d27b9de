package com.dalralin.backup.server.db.discovery;

import com.dalralin.backup.server.db.mysql.discovery.MySQLTableDiscovery;

import java.util.ArrayList;
import java.util.List;

/**
 * What database discovery found in one database: its tables, views and stored procedures.
 */
public class DatabaseDiscovery {
	private String name;
	private List<MySQLTableDiscovery> tables = new ArrayList<MySQLTableDiscovery>();
	private List<SchemaObject> views = new ArrayList<SchemaObject>();
	private List<SchemaObject> storedProcedures = new ArrayList<SchemaObject>();

	public DatabaseDiscovery(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<MySQLTableDiscovery> getTables() {
		return tables;
	}

	public List<SchemaObject> getViews() {
		return views;
	}

	public List<SchemaObject> getStoredProcedures() {
		return storedProcedures;
	}

	/**
	 * A view, stored procedure or table constraint: its name and the SQL that defines it (a view's
	 * SELECT, a procedure's whole CREATE PROCEDURE statement, a constraint's clause in the CREATE
	 * TABLE statement).
	 */
	public static class SchemaObject {
		private final String name;
		private final String schema;

		public SchemaObject(String name, String schema) {
			this.name = name;
			this.schema = schema;
		}

		public String getName() {
			return name;
		}

		public String getSchema() {
			return schema;
		}
	}
}

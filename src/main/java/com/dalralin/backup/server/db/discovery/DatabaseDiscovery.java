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
	private List<View> views = new ArrayList<View>();
	private List<StoredProcedure> storedProcedures = new ArrayList<StoredProcedure>();

	public DatabaseDiscovery(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<MySQLTableDiscovery> getTables() {
		return tables;
	}

	public List<View> getViews() {
		return views;
	}

	public List<StoredProcedure> getStoredProcedures() {
		return storedProcedures;
	}

	/** A view; its schema is the SELECT that defines it. */
	public static class View {
		private final String name;
		private final String schema;

		public View(String name, String schema) {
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

	/** A stored procedure; its procedure is the whole CREATE PROCEDURE statement. */
	public static class StoredProcedure {
		private final String name;
		private final String procedure;

		public StoredProcedure(String name, String procedure) {
			this.name = name;
			this.procedure = procedure;
		}

		public String getName() {
			return name;
		}

		public String getProcedure() {
			return procedure;
		}
	}
}

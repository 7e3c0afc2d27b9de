package com.dalralin.backup.server.db.mysql.discovery;

import static com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection.quoteIdentifier;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery.SchemaObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

/**
 * One table of a MySQL database: whether it exists and, once discovered, its engine, its CREATE
 * TABLE statement split into the column list and the table options, its row count (stats key
 * TABLE_ROWS), its constraints, indexes and triggers.
 */
public class MySQLTableDiscovery {
	@I18NMessage("Could not discover table ''{0}'' in database ''{1}''")
	public static final String COULD_NOT_DISCOVER_TABLE = "Errors.Main.could-not-discover-table";

	public static final String TABLE_ROWS = "TABLE_ROWS";

	protected static final String TABLE_QUERY = "SELECT ENGINE FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";
	protected static final String INDEXES_QUERY = "SELECT INDEX_NAME, COLUMN_NAME, NON_UNIQUE, INDEX_TYPE FROM information_schema.STATISTICS"
			+ " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY INDEX_NAME, SEQ_IN_INDEX";
	protected static final String TRIGGERS_QUERY = "SELECT TRIGGER_NAME, EVENT_MANIPULATION, ACTION_TIMING, ACTION_STATEMENT FROM information_schema.TRIGGERS"
			+ " WHERE EVENT_OBJECT_SCHEMA = ? AND EVENT_OBJECT_TABLE = ? ORDER BY ACTION_ORDER";

	private final String name;
	private final DatabaseConnection connection;
	private String databaseName;
	private String engine;
	private String schema;
	private String schemaColumns;
	private String schemaMetadata;
	private Map<String, String> stats = new HashMap<String, String>();
	private List<SchemaObject> constraints = new ArrayList<SchemaObject>();
	private List<Index> indexes = new ArrayList<Index>();
	private List<Trigger> triggers = new ArrayList<Trigger>();

	public MySQLTableDiscovery(String name, DatabaseConnection connection) {
		this.name = name;
		this.connection = connection;
	}

	public boolean exists() throws DatabaseInstanceException {
		try {
			return connection.hasRow(TABLE_QUERY, databaseName, name);
		} catch (SQLException e) {
			throw new DatabaseInstanceException(e, COULD_NOT_DISCOVER_TABLE, name, databaseName);
		}
	}

	/** Reads what there is to know about the table. */
	public void discover() throws DatabaseInstanceException {
		String table = quoteIdentifier(databaseName) + "." + quoteIdentifier(name);
		try {
			PreparedStatement statement = connection.open().prepareStatement(TABLE_QUERY);
			try {
				statement.setString(1, databaseName);
				statement.setString(2, name);
				ResultSet rs = statement.executeQuery();
				rs.next();
				engine = rs.getString(1);
			} finally {
				statement.close();
			}

			Statement plain = connection.open().createStatement();
			try {
				// The restore copies as many rows as this count says, so it is counted rather than
				// taken from information_schema, whose TABLE_ROWS is an estimate for InnoDB.
				ResultSet rs = plain.executeQuery("SELECT COUNT(*) FROM " + table);
				rs.next();
				stats.put(TABLE_ROWS, Long.toString(rs.getLong(1)));

				rs = plain.executeQuery("SHOW CREATE TABLE " + table);
				rs.next();
				setSchema(rs.getString(2));
			} finally {
				plain.close();
			}

			statement = connection.open().prepareStatement(INDEXES_QUERY);
			try {
				statement.setString(1, databaseName);
				statement.setString(2, name);
				ResultSet rs = statement.executeQuery();
				Index index = null;
				while (rs.next()) {
					if (index != null && index.getName().equals(rs.getString(1))) {
						index.columnName += "," + rs.getString(2);
					} else {
						index = new Index(rs.getString(1), rs.getString(2), rs.getInt(3) == 0, rs.getString(4));
						indexes.add(index);
					}
				}
			} finally {
				statement.close();
			}

			statement = connection.open().prepareStatement(TRIGGERS_QUERY);
			try {
				statement.setString(1, databaseName);
				statement.setString(2, name);
				ResultSet rs = statement.executeQuery();
				while (rs.next()) {
					triggers.add(new Trigger(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
				}
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new DatabaseInstanceException(e, COULD_NOT_DISCOVER_TABLE, name, databaseName);
		}
	}

	/**
	 * SHOW CREATE TABLE puts each column and key on a line of its own and the closing parenthesis
	 * of the column list at the start of the last line, before the table options.
	 */
	private void setSchema(String createTable) {
		schema = createTable;
		int open = createTable.indexOf('(');
		int close = createTable.lastIndexOf("\n)") + 1;
		schemaColumns = createTable.substring(open, close + 1);
		schemaMetadata = createTable.substring(close + 1).trim();
		for (String line : schemaColumns.split("\n")) {
			line = line.trim();
			if (line.startsWith("CONSTRAINT `")) {
				if (line.endsWith(",")) {
					line = line.substring(0, line.length() - 1);
				}
				String constraintName = line.substring("CONSTRAINT `".length(), line.indexOf("` "));
				constraints.add(new SchemaObject(constraintName.replace("``", "`"), line));
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getEngine() {
		return engine;
	}

	public String getSchema() {
		return schema;
	}

	/** The column and key definitions in their parentheses. */
	public String getSchemaColumns() {
		return schemaColumns;
	}

	/** The table options after the column list (ENGINE=..., DEFAULT CHARSET=...). */
	public String getSchemaMetadata() {
		return schemaMetadata;
	}

	public Map<String, String> getStats() {
		return stats;
	}

	public List<SchemaObject> getConstraints() {
		return constraints;
	}

	public List<Index> getIndexes() {
		return indexes;
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}

	/** An index; the columns of an index over several are named in order, separated by commas. */
	public static class Index {
		private final String name;
		private String columnName;
		private final boolean unique;
		private final String indexType;

		public Index(String name, String columnName, boolean unique, String indexType) {
			this.name = name;
			this.columnName = columnName;
			this.unique = unique;
			this.indexType = indexType;
		}

		public String getName() {
			return name;
		}

		public String getColumnName() {
			return columnName;
		}

		public boolean getUnique() {
			return unique;
		}

		public String getIndexType() {
			return indexType;
		}
	}

	/** A trigger; its schema is the statement it runs for each row. */
	public static class Trigger {
		private final String name;
		private final String event;
		private final String timing;
		private final String schema;

		public Trigger(String name, String event, String timing, String schema) {
			this.name = name;
			this.event = event;
			this.timing = timing;
			this.schema = schema;
		}

		public String getName() {
			return name;
		}

		public String getEvent() {
			return event;
		}

		public String getTiming() {
			return timing;
		}

		public String getSchema() {
			return schema;
		}
	}
}

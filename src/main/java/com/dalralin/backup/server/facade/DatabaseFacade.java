/*
 * Decides which jar names in the drivers directory count as JDBC drivers, and copies what
 * discovery found about a database server into the disk safe's metadata entities. Both
 * translateForMetaData overloads build MySQL-flavoured entities whatever the source, field by
 * field. Each one links every child back to its parent before adding it to the parent's
 * collection. The instance is translated without its databases, and each database is translated on
 * its own: its tables with their constraints, indexes and triggers, then its views and stored
 * procedures. No state is kept between calls.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.db.mysql.discovery.MySQLTableDiscovery;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableConstraint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabase;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseView;

/**
 * Database servers as the rest of the server sees them: which jars in the drivers directory are
 * JDBC drivers, and what discovery found, turned into the disk safe's metadata.
 */
public class DatabaseFacade {
	/**
	 * Matched against the lowercased name, so these prefixes must stay lowercase to ever match.
	 */
	private static final String[] DRIVER_JAR_PREFIXES = { "mysql-connector", "mariadb-java-client" };

	/** Whether a file in the database drivers directory is a MySQL or MariaDB JDBC driver jar. */
	public static boolean validDatabaseDriverName(String name) {
		// Lowercasing first makes both tests ignore case: "MySQL-Connector-Java.JAR" passes, while
		// "mysql-connector.zip" fails on its extension. A null name throws NullPointerException
		// here.
		String lowerCase = name.toLowerCase();
		if (!lowerCase.endsWith(".jar")) {
			return false;
		}
		for (String prefix : DRIVER_JAR_PREFIXES) {
			if (lowerCase.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The instance without its databases. The data and install directories that the policy names
	 * take the place of those the server reported, since the backup holds the files there.
	 */
	public static DatabaseInstance translateForMetaData(InstanceDiscovery discovery) {
		// The result is always a MySQL instance; nothing here looks at which kind of server was
		// discovered.
		MySQLDatabaseInstance instance = new MySQLDatabaseInstance();
		instance.setHostname(discovery.getHostname());
		instance.setPortNumber(discovery.getPortNumber());
		instance.setUsername(discovery.getUsername());
		instance.setPassword(discovery.getPassword());
		instance.setVersionMajor(discovery.getVersionMajor());
		instance.setVersionMinor(discovery.getVersionMinor());
		instance.setVersionRevision(discovery.getVersionRevision());
		// The reported configuration is copied first so that the two puts below overwrite its
		// DATA_DIR and INSTALL_DIR entries; reversing the order would let the reported paths win.
		instance.getConfiguration().putAll(discovery.getConfiguration());
		// A null alternate leaves the directory the server reported in place.
		if (discovery.getAlternateDataDir() != null) {
			instance.getConfiguration().put(InstanceDiscovery.DATA_DIR, discovery.getAlternateDataDir());
		}
		if (discovery.getAlternateInstallDir() != null) {
			instance.getConfiguration().put(InstanceDiscovery.INSTALL_DIR, discovery.getAlternateInstallDir());
		}
		return instance;
	}

	/** The database with its tables (and their constraints, indexes and triggers), views and procedures. */
	public static Database translateForMetaData(DatabaseDiscovery discovery) {
		MySQLDatabase database = new MySQLDatabase(discovery.getName());
		for (MySQLTableDiscovery tableDiscovery : discovery.getTables()) {
			MySQLDatabaseTable table = new MySQLDatabaseTable(tableDiscovery.getName());
			// Here and in every loop below, each child gets its back reference to the parent
			// before it is added, so the whole graph is linked when it is returned.
			table.setDatabase(database);
			table.setEngine(tableDiscovery.getEngine());
			table.setSchema(tableDiscovery.getSchema());
			table.setSchemaColumns(tableDiscovery.getSchemaColumns());
			table.setSchemaMetadata(tableDiscovery.getSchemaMetadata());
			// Stats are copied entry by entry into the table's own map rather than handing over
			// the discovered map.
			table.getStats().putAll(tableDiscovery.getStats());
			for (DatabaseDiscovery.SchemaObject discovered : tableDiscovery.getConstraints()) {
				DatabaseTableConstraint constraint = new DatabaseTableConstraint(discovered.getName());
				constraint.setTable(table);
				constraint.setSchema(discovered.getSchema());
				table.getConstraints().add(constraint);
			}
			for (MySQLTableDiscovery.Index discovered : tableDiscovery.getIndexes()) {
				DatabaseTableIndex index = new DatabaseTableIndex(discovered.getName());
				index.setTable(table);
				index.setColumnName(discovered.getColumnName());
				index.setUnique(discovered.getUnique());
				index.setIndexType(discovered.getIndexType());
				table.getIndexes().add(index);
			}
			for (MySQLTableDiscovery.Trigger discovered : tableDiscovery.getTriggers()) {
				DatabaseTableTrigger trigger = new DatabaseTableTrigger(discovered.getName());
				trigger.setTable(table);
				trigger.setSchema(discovered.getSchema());
				trigger.setEvent(discovered.getEvent());
				trigger.setTiming(discovered.getTiming());
				table.getTriggers().add(trigger);
			}
			database.getTables().add(table);
		}
		// Views and procedures hang off the database, not a table, and are added after all tables.
		for (DatabaseDiscovery.SchemaObject discovered : discovery.getViews()) {
			MySQLDatabaseView view = new MySQLDatabaseView(discovered.getName());
			view.setDatabase(database);
			view.setSchema(discovered.getSchema());
			database.getViews().add(view);
		}
		for (DatabaseDiscovery.SchemaObject discovered : discovery.getStoredProcedures()) {
			MySQLDatabaseStoredProcedure procedure = new MySQLDatabaseStoredProcedure(discovered.getName());
			procedure.setDatabase(database);
			// The discovered schema text is what the procedure entity stores as its procedure.
			procedure.setProcedure(discovered.getSchema());
			database.getStoredProcedures().add(procedure);
		}
		return database;
	}
}

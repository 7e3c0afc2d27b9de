package com.dalralin.backup.server.db;

import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;

/**
 * Picks the connection class that fits the kind of connection info.
 */
public class DatabaseConnectionFactory {
	public static DatabaseConnection getDatabaseConnection(DatabaseConnectionInfo info) {
		if (info instanceof MySQLDatabaseConnectionInfo) {
			return new MySQLDatabaseConnection(info);
		}
		throw new IllegalArgumentException("Unsupported database type");
	}
}

package com.dalralin.backup.server.db;

import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;

/**
 * Builds the connection info of a database instance that a policy names.
 */
public class DatabaseConnectionInfoFactory {
	public static DatabaseConnectionInfo getDatabaseConnectionInfo(DatabaseInstanceSpec spec) {
		DatabaseConnectionInfo info = new MySQLDatabaseConnectionInfo();
		info.setHostName(spec.getHostname());
		info.setPort(spec.getPortNumber());
		info.setUserName(spec.getUsername());
		info.setPassword(spec.getPassword());
		return info;
	}
}

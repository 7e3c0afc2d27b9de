package com.dalralin.backup.server.db.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionInfo;

/**
 * A connection to a MySQL (or MariaDB) server through the MariaDB JDBC driver. No database is
 * selected on connect; statements select theirs with "use" or name it.
 */
public class MySQLDatabaseConnection extends DatabaseConnection {
	public MySQLDatabaseConnection(DatabaseConnectionInfo connectionInfo) {
		super(connectionInfo);
	}

	@Override
	protected String getUrl() {
		return "jdbc:mariadb://" + connectionInfo.getHostName() + ":" + connectionInfo.getPort() + "/?connectTimeout="
				+ (CONNECT_TIMEOUT_SECONDS * 1000);
	}

	/** A name in back quotes, as SQL takes a database, table or other object name. */
	public static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}
}

package com.dalralin.backup.server.db.restore.mysql;

import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;

/**
 * Where a FEDERATED table on the temporary restore instance finds its destination table. The
 * temporary instance runs on the destination server's machine, so the host is the loopback
 * address unless it is set; an IP address makes the server connect over TCP to the given port
 * rather than through its local socket.
 */
public class FederatedConnectionInfo extends MySQLDatabaseConnectionInfo {
	public FederatedConnectionInfo() {
		setHostName("127.0.0.1");
	}

	/** The CONNECTION string of a FEDERATED table: mysql://user:password@host:port/database/table */
	public String getDatabaseURL(String tableName) {
		StringBuilder url = new StringBuilder("mysql://").append(getUserName());
		if (getPassword() != null && getPassword().length() > 0) {
			url.append(':').append(getPassword());
		}
		url.append('@').append(getHostName());
		if (getPort() != null) {
			url.append(':').append(getPort());
		}
		return url.append('/').append(getDatabaseName()).append('/').append(tableName).toString();
	}
}

package com.dalralin.backup.server.db;

/**
 * Where and as whom a database server is reached. The database name is the one that statements
 * select with "use"; it may be unset.
 */
public abstract class DatabaseConnectionInfo {
	protected String hostName;
	protected Integer port;
	protected String userName;
	protected String password;
	protected String databaseName;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
}

package com.dalralin.backup.server.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import mazz.i18n.annotation.I18NMessage;

/**
 * A JDBC connection to a database server that is opened on demand: open, exec and hasRow connect
 * first when no open connection is held.
 */
public abstract class DatabaseConnection {
	@I18NMessage("Could not connect to database server {0}:{1} as ''{2}'': {3}")
	public static final String COULD_NOT_CONNECT_TO_DATABASE_SERVER = "Errors.Main.could-not-connect-to-database-server";

	/** Seconds to wait for the server to answer a connect. */
	protected static final int CONNECT_TIMEOUT_SECONDS = 30;

	protected DatabaseConnectionInfo connectionInfo;
	protected Connection connection;

	protected DatabaseConnection(DatabaseConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	/** The JDBC URL of the server that the connection info names. */
	protected abstract String getUrl();

	public DatabaseConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public boolean connected() {
		try {
			return connection != null && !connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	public void connect() throws DatabaseInstanceException, SQLException {
		close();
		try {
			connection = DriverManager.getConnection(getUrl(), connectionInfo.getUserName(), connectionInfo.getPassword());
		} catch (SQLException e) {
			throw new DatabaseInstanceException(e, COULD_NOT_CONNECT_TO_DATABASE_SERVER, connectionInfo.getHostName(),
					connectionInfo.getPort(), connectionInfo.getUserName(), e.getMessage());
		}
	}

	/** The JDBC connection, or null when none was opened; it may have been closed since. */
	public Connection getConnection() {
		return connection;
	}

	/** The JDBC connection, connecting first when none is open. */
	public Connection open() throws DatabaseInstanceException, SQLException {
		if (!connected()) {
			connect();
		}
		return connection;
	}

	/** Runs one statement that returns no rows of interest. */
	public void exec(String sql) throws DatabaseInstanceException, SQLException {
		Statement statement = open().createStatement();
		try {
			statement.execute(sql);
		} finally {
			statement.close();
		}
	}

	/** Whether a query finds any row; the values go into its parameters in order. */
	public boolean hasRow(String sql, String... values) throws DatabaseInstanceException, SQLException {
		PreparedStatement statement = open().prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			return statement.executeQuery().next();
		} finally {
			statement.close();
		}
	}

	public void close() throws SQLException {
		if (connection != null) {
			Connection open = connection;
			connection = null;
			open.close();
		}
	}
}

/*
 * Builds an InstanceDiscovery for one MySQL server with three reads on the connection: SELECT
 * VERSION(), SHOW GLOBAL VARIABLES filtered to SETTINGS, and the schema names. The result is
 * published to instanceDiscovery only after all three succeed, so getInstanceDiscovery stays null
 * until a run succeeds.
 */
package com.dalralin.backup.server.worker.db;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.DatabaseRestoreTask;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mazz.i18n.annotation.I18NMessage;

/**
 * Reads a MySQL instance's version, the settings that a database restore needs and the names of
 * its databases (those with files of their own: not information_schema or performance_schema).
 */
public class DatabaseInstanceDiscoveryWorker extends BaseWorker {
	@I18NMessage("Could not discover the database instance at {0}:{1}")
	public static final String COULD_NOT_DISCOVER_DATABASE_INSTANCE = "Errors.Main.could-not-discover-database-instance";

	/** The settings that the database restore reads from the instance's configuration. */
	protected static final List<String> SETTINGS = Arrays.asList(DatabaseRestoreTask.MYSQL_BASE_DIR,
			DatabaseRestoreTask.MYSQL_DATA_DIR, DatabaseRestoreTask.MYSQL_INNODB_DATA_FILE_PATH,
			DatabaseRestoreTask.MYSQL_INNODB_DATA_HOME_DIR, DatabaseRestoreTask.MYSQL_INNODB_FILE_PER_TABLE,
			DatabaseRestoreTask.MYSQL_INNODB_LOG_FILE_SIZE, DatabaseRestoreTask.MYSQL_INNODB_LOG_FILES_IN_GROUP,
			DatabaseRestoreTask.MYSQL_INNODB_LOG_GROUP_HOME_DIR);
	protected static final String DATABASES_QUERY = "SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME NOT IN (?, ?) ORDER BY SCHEMA_NAME";
	/**
	 * Matched with lookingAt, so only the start of the version string must fit; for example,
	 * 8.0.34-log gives 8, 0 and 34.
	 */
	private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

	protected DatabaseConnection connection;
	protected InstanceDiscovery instanceDiscovery;

	public DatabaseInstanceDiscoveryWorker(TaskExecutionContext ctx, DatabaseConnection connection) {
		super(ctx);
		this.connection = connection;
	}

	@Override
	public void run() throws WorkerException, InterruptedException {
		checkInterrupt();
		InstanceDiscovery discovery = new InstanceDiscovery(connection);
		try {
			Statement statement = connection.open().createStatement();
			try {
				ResultSet rs = statement.executeQuery("SELECT VERSION()");
				rs.next();
				Matcher version = VERSION.matcher(rs.getString(1));
				// A version string that does not start with three dot-separated numbers leaves the
				// version fields unset instead of failing.
				if (version.lookingAt()) {
					discovery.setVersionMajor(Integer.valueOf(version.group(1)));
					discovery.setVersionMinor(Integer.valueOf(version.group(2)));
					discovery.setVersionRevision(Integer.valueOf(version.group(3)));
				}
				// Running another query on the same statement closes the version ResultSet, per
				// JDBC.
				rs = statement.executeQuery("SHOW GLOBAL VARIABLES");
				while (rs.next()) {
					// Names are lowercased before the lookup, so SETTINGS entries only match when
					// they are lowercase themselves.
					String name = rs.getString(1).toLowerCase();
					if (SETTINGS.contains(name)) {
						discovery.getConfiguration().put(name, rs.getString(2));
					}
				}
			} finally {
				statement.close();
			}
			// MariaDB 10.5 and later keep one redo log file (ib_logfile0) and no longer report the
			// setting, which the restore reads to name the log files.
			if (!discovery.getConfiguration().containsKey(DatabaseRestoreTask.MYSQL_INNODB_LOG_FILES_IN_GROUP)) {
				discovery.getConfiguration().put(DatabaseRestoreTask.MYSQL_INNODB_LOG_FILES_IN_GROUP, "1");
			}

			checkInterrupt();
			// Every schema other than the two excluded, including the mysql and sys schemas,
			// becomes a DatabaseDiscovery holding only its name.
			PreparedStatement databases = connection.open().prepareStatement(DATABASES_QUERY);
			try {
				databases.setString(1, "information_schema");
				databases.setString(2, "performance_schema");
				ResultSet rs = databases.executeQuery();
				while (rs.next()) {
					discovery.getDatabases().add(new DatabaseDiscovery(rs.getString(1)));
				}
			} finally {
				databases.close();
			}
		} catch (DatabaseInstanceException e) {
			// The host and port in the message are taken from the InstanceDiscovery built on the
			// connection.
			throw new WorkerException(e, COULD_NOT_DISCOVER_DATABASE_INSTANCE, discovery.getHostname(), discovery.getPortNumber());
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_DISCOVER_DATABASE_INSTANCE, discovery.getHostname(), discovery.getPortNumber());
		}
		// Assigned last so that a failure leaves the field as it was.
		this.instanceDiscovery = discovery;
	}

	public InstanceDiscovery getInstanceDiscovery() {
		return instanceDiscovery;
	}
}

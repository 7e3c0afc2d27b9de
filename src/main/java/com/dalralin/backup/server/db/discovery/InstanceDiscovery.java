package com.dalralin.backup.server.db.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What instance discovery found on a database server: its version, the settings that a restore
 * needs (under their lower-case variable names) and its databases. The connection stays with it
 * for the discovery of each database.
 */
public class InstanceDiscovery {
	public static final String DATA_DIR = "datadir";
	public static final String INSTALL_DIR = "basedir";

	private DatabaseConnection connection;
	private String hostname;
	private Integer portNumber;
	private String username;
	private String password;
	private String alternateDataDir;
	private String alternateInstallDir;
	private Integer versionMajor;
	private Integer versionMinor;
	private Integer versionRevision;
	private Map<String, String> configuration = new HashMap<String, String>();
	private List<DatabaseDiscovery> databases = new ArrayList<DatabaseDiscovery>();

	public InstanceDiscovery(DatabaseConnection connection) {
		this.connection = connection;
		this.hostname = connection.getConnectionInfo().getHostName();
		this.portNumber = connection.getConnectionInfo().getPort();
		this.username = connection.getConnectionInfo().getUserName();
		this.password = connection.getConnectionInfo().getPassword();
	}

	public DatabaseConnection getConnection() {
		return connection;
	}

	public String getDataDir() {
		return configuration.get(DATA_DIR);
	}

	public String getHostname() {
		return hostname;
	}

	public Integer getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAlternateDataDir() {
		return alternateDataDir;
	}

	public void setAlternateDataDir(String alternateDataDir) {
		this.alternateDataDir = alternateDataDir;
	}

	public String getAlternateInstallDir() {
		return alternateInstallDir;
	}

	public void setAlternateInstallDir(String alternateInstallDir) {
		this.alternateInstallDir = alternateInstallDir;
	}

	public Integer getVersionMajor() {
		return versionMajor;
	}

	public void setVersionMajor(Integer versionMajor) {
		this.versionMajor = versionMajor;
	}

	public Integer getVersionMinor() {
		return versionMinor;
	}

	public void setVersionMinor(Integer versionMinor) {
		this.versionMinor = versionMinor;
	}

	public Integer getVersionRevision() {
		return versionRevision;
	}

	public void setVersionRevision(Integer versionRevision) {
		this.versionRevision = versionRevision;
	}

	public Map<String, String> getConfiguration() {
		return configuration;
	}

	public List<DatabaseDiscovery> getDatabases() {
		return databases;
	}
}

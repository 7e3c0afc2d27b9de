package com.dalralin.backup.server.db;

import java.io.Serializable;

/**
 * A database instance that a data protection policy backs up. Without an alternate hostname the
 * policy reaches the instance at its agent's hostname. The data and install directories, when
 * set, override those that the instance reports.
 */
public class DatabaseInstanceSpec implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean useAlternateHostname;
	private String hostname;
	private Integer portNumber;
	private String username;
	private String password;
	private String dataDir;
	private String installDir;

	public boolean getUseAlternateHostname() {
		return useAlternateHostname;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Integer getPortNumber() {
		return portNumber;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDataDir() {
		return dataDir;
	}

	public String getInstallDir() {
		return installDir;
	}
}

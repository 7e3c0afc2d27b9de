/*
 * Wraps the properties loaded from server.properties and answers each setting from its key or a
 * fixed default; it keeps no state beyond those properties.
 */
package com.dalralin.backup.server.facade;

import java.util.Properties;

/**
 * The server's settings from server.properties in the config directory; a key that is absent
 * takes its default.
 */
public class ServerProperties {
	public static final String FILE_NAME = "server.properties";

	private final Properties properties;

	public ServerProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Below this percentage of free space on a disk safe's volume, a replication does not run.
	 */
	public Integer getHardQuota() {
		return ServerFacade.getInteger(properties, "quota.hard", 5);
	}

	/**
	 * Below this percentage of free space on a disk safe's volume, a replication warns.
	 */
	public Integer getSoftQuota() {
		return ServerFacade.getInteger(properties, "quota.soft", 10);
	}

	public boolean isVelocityCacheEnabled() {
		// parseBoolean is true only for "true", in any case, so a value such as "yes" turns the
		// cache off.
		return Boolean.parseBoolean(properties.getProperty("velocity.cache.enabled", "true"));
	}

	public String getVelocityDefaultOutputEncoding() {
		// The value is returned as written; nothing here checks that it names a real encoding.
		return properties.getProperty("velocity.output.encoding", "ISO-8859-1");
	}

	/**
	 * The directory whose JDBC driver jars the server loads at start.
	 */
	public String getDatabaseDriversPath() {
		return properties.getProperty("database.drivers.path", "drivers");
	}
}

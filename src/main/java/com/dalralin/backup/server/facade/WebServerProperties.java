/*
 * Wraps the properties loaded from web.properties and answers the HTTP and SSL connector settings
 * from their keys or fixed defaults.
 */
package com.dalralin.backup.server.facade;

import java.util.Properties;

import com.dalralin.GlobalUtil;

/**
 * The web server's settings from web.properties in the config directory; a key that is absent
 * takes its default.
 */
public class WebServerProperties {
	public static final String FILE_NAME = "web.properties";

	private final Properties properties;

	public WebServerProperties(Properties properties) {
		this.properties = properties;
	}

	public boolean isHttpEnabled() {
		// Any value other than "true", ignoring case, turns HTTP off; an absent key leaves it on.
		return Boolean.parseBoolean(properties.getProperty("http.enabled", "true"));
	}

	public int getHttpPort() {
		// getInteger returns an Integer that is unboxed here; a non-numeric value throws
		// NumberFormatException rather than taking 8080.
		return ServerFacade.getInteger(properties, "http.port", 8080);
	}

	public int getHttpMaxConnections() {
		return ServerFacade.getInteger(properties, "http.max.connections", 150);
	}

	public boolean isSslEnabled() {
		return Boolean.parseBoolean(properties.getProperty("ssl.enabled", "false"));
	}

	public int getSslPort() {
		return ServerFacade.getInteger(properties, "ssl.port", 8443);
	}

	public int getSslMaxConnections() {
		return ServerFacade.getInteger(properties, "ssl.max.connections", 150);
	}

	public String getSslKeystorePath() {
		// The default joins configDir and "keystore" as plain strings, adding no separator between
		// them.
		return properties.getProperty("ssl.keystore.path", GlobalUtil.configDir + "keystore");
	}

	/** The password of the keystore, which is also the truststore. */
	public String getSslKeystorePassword() {
		return properties.getProperty("ssl.keystore.password", "password");
	}
}

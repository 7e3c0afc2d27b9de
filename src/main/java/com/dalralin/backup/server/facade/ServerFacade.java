/*
 * Reads the server and web server settings from properties files in the config directory, loading
 * the file anew on every call, and lists where the disk safes lie. getInteger is shared with the
 * property wrappers so that every integer setting is parsed alike.
 */
package com.dalralin.backup.server.facade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

/**
 * The server's settings, read from properties files in the config directory on each call, and
 * where its storage lies.
 */
public class ServerFacade {

	public static ServerProperties getServerProperties() throws IOException {
		return new ServerProperties(load(ServerProperties.FILE_NAME));
	}

	public static WebServerProperties getWebServerProperties() throws IOException {
		return new WebServerProperties(load(WebServerProperties.FILE_NAME));
	}

	public static String getDatabaseDriversPath() throws IOException {
		return getServerProperties().getDatabaseDriversPath();
	}

	/**
	 * The paths of all disk safes, whose volumes the native disk cache watches.
	 */
	public static Set<String> getStorageDiskPaths() {
		Set<String> paths = new HashSet<String>();
		// Two pointers with the same full path count once, since the paths go into a set.
		for (DiskSafePointer pointer : EntityManagerFacade.findAll(DiskSafePointer.class)) {
			paths.add(pointer.getFullDiskSafePath());
		}
		return paths;
	}

	/**
	 * The properties of the file in the config directory; none when it does not exist.
	 */
	private static Properties load(String fileName) throws IOException {
		Properties properties = new Properties();
		File file = new File(GlobalUtil.configDir, fileName);
		// A missing file, or a directory by that name, gives empty properties, so every getter
		// falls back to its default.
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		}
		return properties;
	}

	static Integer getInteger(Properties properties, String key, int defaultValue) {
		String value = properties.getProperty(key);
		// The value is trimmed before parsing, so " 8081 " gives 8081. A value that is not a whole
		// number throws NumberFormatException to the caller instead of taking the default.
		return value == null ? defaultValue : Integer.valueOf(value.trim());
	}
}

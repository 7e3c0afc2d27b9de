/*
 * Each call stacks a new URLClassLoader over the previous one, so classes in later jars can use
 * those of earlier ones. The method is synchronized so that two threads cannot build on the same
 * parent. Only the calling thread's context class loader changes; other threads keep theirs.
 */
package com.dalralin.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ServiceLoader;

/**
 * Adds a jar to the class path at run time. Java 17's system class loader is no URLClassLoader, so
 * the jar gets a loader of its own under the system one, which becomes the context class loader of
 * the calling thread, and the JDBC drivers that the jar declares are registered with DriverManager.
 */
public class ClassPathUtil {
	/**
	 * Grows with every jar. After a.jar and then b.jar it is b's loader, whose parent is a's
	 * loader, whose parent is the system loader.
	 */
	private static ClassLoader loader = ClassLoader.getSystemClassLoader();

	public static synchronized void addFile(File file) throws IOException {
		loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, loader);
		Thread.currentThread().setContextClassLoader(loader);
		// ServiceLoader finds drivers listed in META-INF/services/java.sql.Driver, both in this
		// jar and in the loaders above it.
		for (Driver driver : ServiceLoader.load(Driver.class, loader)) {
			try {
				DriverManager.registerDriver(new DriverShim(driver));
			} catch (SQLException e) {
				// Drivers registered before the failing one stay registered.
				throw new IOException(e);
			}
		}
	}

	/** DriverManager only hands out drivers that the caller's loader sees, so a shim of ours stands in. */
	private static class DriverShim implements Driver {
		private final Driver driver;

		DriverShim(Driver driver) {
			this.driver = driver;
		}

		public java.sql.Connection connect(String url, java.util.Properties info) throws SQLException {
			return driver.connect(url, info);
		}

		public boolean acceptsURL(String url) throws SQLException {
			return driver.acceptsURL(url);
		}

		public java.sql.DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) throws SQLException {
			return driver.getPropertyInfo(url, info);
		}

		public int getMajorVersion() {
			return driver.getMajorVersion();
		}

		public int getMinorVersion() {
			return driver.getMinorVersion();
		}

		public boolean jdbcCompliant() {
			return driver.jdbcCompliant();
		}

		public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
			return driver.getParentLogger();
		}
	}
}

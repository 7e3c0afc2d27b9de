/*
 * Builds the server's single EntityManagerFactory from the persistence unit plus optional override
 * properties, and closes it at shutdown. setConfigFilePath only takes effect if called before
 * start. getEntityManagerFactory returns null until start succeeds, and again after shutdown.
 */
package com.dalralin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import mazz.i18n.annotation.I18NMessage;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

/**
 * Opens the server's JPA EntityManagerFactory, which EntityManagerFacade uses. Its settings are
 * the persistence unit's in META-INF/persistence.xml; the properties of the config file set by
 * setConfigFilePath, when that file exists, override them.
 */
public class HibernateWrapper implements Wrapper {

	@I18NMessage("Could not start the database mapping")
	public static final String COULD_NOT_START_HIBERNATE = "Errors.Main.could-not-start-hibernate";

	@I18NMessage("Could not stop the database mapping")
	public static final String COULD_NOT_STOP_HIBERNATE = "Errors.Main.could-not-stop-hibernate";

	/** The name of the server's persistence unit in META-INF/persistence.xml. */
	public static final String PERSISTENCE_UNIT = "server";

	private static final String NAME = "Hibernate Wrapper";

	private static HibernateWrapper instance = null;

	private Boolean started = false;

	private String configFilePath;

	private EntityManagerFactory entityManagerFactory;

	private HibernateWrapper() {
	}

	public static HibernateWrapper getInstance() {
		if (instance == null) {
			instance = new HibernateWrapper();
		}
		return instance;
	}

	public String getName() {
		return NAME;
	}

	public Boolean isStarted() {
		return started;
	}

	public void setConfigFilePath(String configFilePath) {
		this.configFilePath = configFilePath;
	}

	public EntityManagerFactory getEntityManagerFactory() {
		return entityManagerFactory;
	}

	public void start() throws StartupException {
		try {
			Properties properties = new Properties();
			// A null path, a missing file or a directory all leave properties empty, so the
			// persistence unit's own settings apply unchanged.
			if (configFilePath != null && new File(configFilePath).isFile()) {
				InputStream in = new FileInputStream(configFilePath);
				// The stream is closed in finally so a failing load does not leave the file open;
				// the IOException still reaches the catch below.
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			}
			entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, properties);
			started = true;
		} catch (IOException e) {
			throw new StartupException(e, COULD_NOT_START_HIBERNATE);
		} catch (RuntimeException e) {
			throw new StartupException(e, COULD_NOT_START_HIBERNATE);
		}
	}

	public void shutdown() throws ShutdownException {
		try {
			if (entityManagerFactory != null) {
				entityManagerFactory.close();
			}
			// Cleared even when it was already null, so repeated shutdowns are harmless.
			entityManagerFactory = null;
			started = false;
		} catch (RuntimeException e) {
			throw new ShutdownException(e, COULD_NOT_STOP_HIBERNATE);
		}
	}
}

/*
 * Caches one Hibernate entity manager factory per metadata directory and opens or closes the
 * embedded Derby database behind it. getEntityManagerFactory builds a factory from the
 * configuration resource on first request, points its connection at the directory and reuses it
 * afterwards. destroyEntityManagerFactory removes it, closes it and shuts the database down. Both
 * go through one static map under the class lock, so concurrent callers for a directory get the
 * same factory.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

import org.hibernate.ejb.Ejb3Configuration;

/**
 * Keeps one entity manager factory per metadata directory. Each directory is an embedded Derby
 * database, made on first use; its mapping and settings are in {@value #CONFIG_RESOURCE}.
 */
public class MetaDataManagerImpl {
	private static final Logger logger = LoggerFactory.getLogger(MetaDataManagerImpl.class);

	@I18NMessage("Could not open the metadata database at {0}")
	public static final String COULD_NOT_OPEN_METADATA = "Errors.Metadata.could-not-open-metadata-database";

	@I18NMessage("Could not shut down the metadata database at {0}")
	public static final String COULD_NOT_SHUT_DOWN_METADATA = "Errors.Metadata.could-not-shut-down-metadata-database";

	public static final String CONFIG_RESOURCE = "disksafe-metadata.cfg.xml";

	/** Derby's SQL state for a database that shut down as asked. */
	private static final String DERBY_SHUTDOWN_STATE = "08006";

	/**
	 * Keyed by absolute path, so a relative and an absolute name for one directory share a
	 * factory; only the two synchronized methods touch it.
	 */
	private static final Map<File, EntityManagerFactory> factories = new HashMap<File, EntityManagerFactory>();

	private MetaDataManagerImpl() {
	}

	private static String getUrl(File metadataDir) {
		return "jdbc:derby:" + metadataDir.getAbsolutePath();
	}

	public static synchronized EntityManagerFactory getEntityManagerFactory(File metadataDir) throws MetaDataException {
		File key = metadataDir.getAbsoluteFile();
		EntityManagerFactory emf = factories.get(key);
		if (emf == null) {
			try {
				Ejb3Configuration configuration = new Ejb3Configuration().configure(CONFIG_RESOURCE);
				// create=true makes Derby build the database on first connection, so a new
				// directory needs no set-up step of its own.
				configuration.setProperty("hibernate.connection.url", getUrl(key) + ";create=true");
				emf = configuration.buildEntityManagerFactory();
			} catch (RuntimeException e) {
				// A failed build may still have booted the database; shutting it down frees the
				// directory before the error goes up. Nothing is cached, so the next call tries
				// again from scratch.
				shutDown(key);
				throw new MetaDataException(e, COULD_NOT_OPEN_METADATA, key);
			}
			factories.put(key, emf);
		}
		return emf;
	}

	/**
	 * Closes the directory's entity manager factory and shuts its database down, so that its files
	 * may be moved or deleted.
	 */
	public static synchronized void destroyEntityManagerFactory(File metadataDir) {
		File key = metadataDir.getAbsoluteFile();
		EntityManagerFactory emf = factories.remove(key);
		if (emf != null) {
			// The factory is closed first so that none of its connections are in use when Derby
			// stops the database; a directory with no cached factory is left alone.
			emf.close();
			shutDown(key);
		}
	}

	private static void shutDown(File metadataDir) {
		try {
			DriverManager.getConnection(getUrl(metadataDir) + ";shutdown=true").close();
		} catch (SQLException e) {
			// Any other SQL state is only logged: shutDown never throws, so both a failed open and
			// a destroy carry on past it.
			if (!DERBY_SHUTDOWN_STATE.equals(e.getSQLState())) {
				logger.warn(e, COULD_NOT_SHUT_DOWN_METADATA, metadataDir);
			}
		}
	}
}

/*
 * Bundles an open disk safe's directory, metadata path and entity manager. It can also force a
 * checkpoint of the metadata database through the Hibernate session behind the entity manager.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;

/**
 * What an open disk safe works through: its directory, its metadata database and the entity
 * manager over it.
 */
public class DBContext {
	private static final Logger logger = LoggerFactory.getLogger(DBContext.class);

	@I18NMessage("Failed to checkpoint the metadata database at {0}")
	public static final String CHECKPOINT_FAILED = "Errors.Metadata.checkpoint-failed";

	private final File diskSafePath;

	private final File metadataPath;

	private final EntityManager em;

	public DBContext(File diskSafePath, File metadataPath, EntityManagerFactory emf, EntityManager em) {
		this.diskSafePath = diskSafePath;
		this.metadataPath = metadataPath;
		this.em = em;
	}

	public File getDiskSafePath() {
		return diskSafePath;
	}

	public EntityManager getEm() {
		return em;
	}

	/**
	 * Writes the metadata database's changes from its log into its files, so that the disk safe is
	 * whole on disk after each transaction.
	 */
	public void checkPointDatabase() {
		try {
			((Session) em.getDelegate()).doWork(new Work() {
				@Override
				public void execute(Connection connection) throws SQLException {
					// Derby's checkpoint system procedure. The statement is closed in finally even
					// when the call fails.
					CallableStatement call = connection.prepareCall("CALL SYSCS_UTIL.SYSCS_CHECKPOINT_DATABASE()");
					try {
						call.execute();
					} finally {
						call.close();
					}
				}
			});
		} catch (RuntimeException e) {
			// Any runtime failure, including a delegate that is not a Session, is only logged with
			// the metadata path, so a missed checkpoint never fails the caller.
			logger.warn(e, CHECKPOINT_FAILED, metadataPath);
		}
	}
}

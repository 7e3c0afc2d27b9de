/*
 * Brings the disk safes that the database marks open into service when the server starts, and
 * closes them when it stops, using DiskSafeManager for both. Start borrows each disk safe's
 * metadata from the manager, cleans up its unfinished recovery points and hands the metadata back.
 * Shutdown asks the manager to close each one. Both run the same query at the moment of the call,
 * so the set of disk safes is whatever is marked open then.
 */
package com.dalralin;

import java.io.File;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;

/**
 * Opens, at start, the disk safes that the server's database marks open, and cleans up the
 * recovery points that a stop left backing up or deleting; at shutdown closes the disk safes
 * marked open.
 */
public class DiskSafeWrapper implements Wrapper {
	private static final Logger logger = LoggerFactory.getLogger(DiskSafeWrapper.class);

	@I18NMessage("Could not open disk safe {0}")
	public static final String COULD_NOT_OPEN_DISK_SAFE = "Errors.Main.could-not-open-disk-safe-at-start";

	@I18NMessage("Cleaned up {0} unfinished recovery point(s) in disk safe {1}")
	public static final String CLEANED_UP_RECOVERY_POINTS = "Messages.Main.cleaned-up-recovery-points";

	@I18NMessage("Could not close disk safe {0}")
	public static final String COULD_NOT_CLOSE_DISK_SAFE = "Errors.Main.could-not-close-disk-safe-at-shutdown";

	private static final String NAME = "Disk Safe Wrapper";

	private static DiskSafeWrapper instance = null;

	private Boolean started = false;

	private DiskSafeWrapper() {
	}

	public static synchronized DiskSafeWrapper getInstance() {
		if (instance == null) {
			instance = new DiskSafeWrapper();
		}
		return instance;
	}

	public String getName() {
		return NAME;
	}

	public Boolean isStarted() {
		return started;
	}

	/**
	 * Selects DiskSafePointer rows whose open field equals true. An empty result makes start and
	 * shutdown do nothing but set the flag.
	 */
	private static List<DiskSafePointer> getOpenDiskSafePointers() {
		return EntityManagerFacade.findByQueryParameter(DiskSafePointer.class,
				new QueryParameter<Boolean>("open", "open", Boolean.TRUE, QueryComparisonOperator.EQUAL));
	}

	/** A disk safe that cannot be opened is logged and left out; the server starts anyway. */
	public void start() throws StartupException {
		DiskSafeManager manager = DiskSafeManager.getInstance();
		for (DiskSafePointer pointer : getOpenDiskSafePointers()) {
			File diskSafeFile = pointer.getDiskSafeFile();
			// meta stays null when opening fails, so the finally block returns only metadata that
			// was actually handed out.
			DiskSafeMetaData meta = null;
			try {
				meta = manager.openDiskSafe(diskSafeFile);
				int cleaned = meta.cleanupRunningRecoveryPoints();
				if (cleaned > 0) {
					logger.info(CLEANED_UP_RECOVERY_POINTS, cleaned, diskSafeFile);
				}
			} catch (MetaDataException e) {
				// Only MetaDataException is caught here. Any other exception ends start at that
				// disk safe, with started still false.
				logger.error(e, COULD_NOT_OPEN_DISK_SAFE, diskSafeFile);
			} finally {
				if (meta != null) {
					manager.returnDiskSafe(diskSafeFile, meta);
				}
			}
		}
		started = true;
	}

	public void shutdown() throws ShutdownException {
		DiskSafeManager manager = DiskSafeManager.getInstance();
		// Only the last failure is kept: when disk safes A and C both fail to close, both are
		// logged, but the thrown exception names C.
		MetaDataException failure = null;
		File failedDiskSafe = null;
		for (DiskSafePointer pointer : getOpenDiskSafePointers()) {
			File diskSafeFile = pointer.getDiskSafeFile();
			try {
				manager.closeDiskSafe(diskSafeFile);
			} catch (MetaDataException e) {
				logger.error(e, COULD_NOT_CLOSE_DISK_SAFE, diskSafeFile);
				failure = e;
				failedDiskSafe = diskSafeFile;
			}
		}
		// The flag drops even when a close failed, once every disk safe has been tried.
		started = false;
		if (failure != null) {
			throw new ShutdownException(failure, COULD_NOT_CLOSE_DISK_SAFE, failedDiskSafe);
		}
	}
}

/*
 * Process-wide registry of open disk safe metadata and of per-safe locks. All maps are keyed by a
 * normalized absolute path, so different spellings of one directory share entries. Every method is
 * synchronized on the single instance. Open and create raise a reference count and return lowers
 * it, but the metadata stays open until closeDiskSafe finds the count at zero. destroyDiskSafe
 * closes the safe first, then deletes it, and only then drops its locks.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mazz.i18n.annotation.I18NMessage;

import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;

/**
 * Keeps one open {@link DiskSafeMetaData} per disk safe directory. Each
 * {@link #openDiskSafe(File)} (or {@link #createDiskSafe}) is matched by a
 * {@link #returnDiskSafe}; a disk safe stays open between uses and is closed by
 * {@link #closeDiskSafe(File)} once nobody holds it. Also holds the disk safes' locks.
 */
public class DiskSafeManager implements IDiskSafeLockHolder {
	@I18NMessage("Disk safe {0} is in use")
	public static final String DISK_SAFE_IN_USE = "Errors.Metadata.disk-safe-is-in-use";

	@I18NMessage("Could not delete disk safe {0}")
	public static final String COULD_NOT_DELETE_DISK_SAFE = "Errors.Metadata.could-not-delete-disk-safe";

	private static final DiskSafeManager instance = new DiskSafeManager();

	/**
	 * Kept apart from referenceCounts, so a count that reaches zero leaves the metadata here for
	 * the next open to reuse.
	 */
	private final Map<File, DiskSafeMetaData> openDiskSafes = new HashMap<File, DiskSafeMetaData>();

	private final Map<File, Integer> referenceCounts = new HashMap<File, Integer>();

	/**
	 * One writer lock and one map of recovery point locks per disk safe, made on first request and
	 * dropped only by a successful destroy.
	 */
	private final Map<File, Lock> oneWriterLocks = new HashMap<File, Lock>();

	private final Map<File, Map<Long, ReadWriteLock>> recoveryPointLocks = new HashMap<File, Map<Long, ReadWriteLock>>();

	private DiskSafeManager() {
	}

	public static DiskSafeManager getInstance() {
		return instance;
	}

	private static File key(File diskSafePath) {
		// With a working directory of /srv, "safes/../safes/a" and "/srv/safes/./a" both become
		// /srv/safes/a.
		return diskSafePath.getAbsoluteFile().toPath().normalize().toFile();
	}

	/** Creates a disk safe in an empty or missing directory and holds it open for the caller. */
	public synchronized DiskSafeMetaData createDiskSafe(File diskSafePath, EncryptionType encType) throws MetaDataException {
		File key = key(diskSafePath);
		// Refuses only a safe this manager already holds open. This manager is handed to create as
		// the safe's lock holder.
		if (openDiskSafes.containsKey(key)) {
			throw new MetaDataException(DISK_SAFE_IN_USE, key);
		}
		DiskSafeMetaData metaData = DiskSafeMetaData.create(key, encType, this);
		openDiskSafes.put(key, metaData);
		referenceCounts.put(key, 1);
		return metaData;
	}

	/** The open metadata of the disk safe, opened first if need be. */
	public synchronized DiskSafeMetaData openDiskSafe(File diskSafePath) throws MetaDataException {
		File key = key(diskSafePath);
		DiskSafeMetaData metaData = openDiskSafes.get(key);
		if (metaData == null) {
			// The metadata database is made wherever it is opened, so a directory without one
			// is turned away before it gets an empty one.
			if (key.isDirectory() && !new File(key, DiskSafeMetaData.METADATA_DIR).isDirectory()) {
				throw new MetaDataException(DiskSafeMetaDataEAO.NO_METADATA);
			}
			try {
				metaData = DiskSafeMetaData.open(key, this);
			} catch (MetaDataException e) {
				// On failure the static close runs for the path and nothing is registered, so a
				// later open starts over.
				DiskSafeMetaData.close(key);
				throw e;
			}
			openDiskSafes.put(key, metaData);
		}
		referenceCounts.put(key, getReferenceCount(key) + 1);
		return metaData;
	}

	public synchronized void returnDiskSafe(File diskSafePath, DiskSafeMetaData metaData) {
		File key = key(diskSafePath);
		int count = getReferenceCount(key);
		// A count of 1 removes the entry, and a count of 0 stays removed, so counts never go
		// negative. The metadata stays open either way until closeDiskSafe.
		if (count > 1) {
			referenceCounts.put(key, count - 1);
		} else {
			referenceCounts.remove(key);
		}
	}

	/** How many callers hold the disk safe now. */
	public synchronized int getReferenceCount(File diskSafePath) {
		Integer count = referenceCounts.get(key(diskSafePath));
		return count == null ? 0 : count;
	}

	/** Closes the disk safe, which nobody may hold. */
	public synchronized void closeDiskSafe(File diskSafePath) throws MetaDataException {
		File key = key(diskSafePath);
		// A held safe is refused. Otherwise the entry is dropped, the metadata closed if still
		// open, and the static close run even when nothing was in the map.
		if (getReferenceCount(key) > 0) {
			throw new MetaDataException(DISK_SAFE_IN_USE, key);
		}
		DiskSafeMetaData metaData = openDiskSafes.remove(key);
		if (metaData != null && metaData.isOpen()) {
			metaData.close();
		}
		DiskSafeMetaData.close(key);
	}

	/** Closes the disk safe and deletes its directory with everything in it. */
	public synchronized void destroyDiskSafe(File diskSafePath) throws MetaDataException {
		File key = key(diskSafePath);
		// Closing first means a held safe throws before anything is deleted.
		closeDiskSafe(key);
		DiskSafeMetaData.destroy(key);
		// If the directory survived the delete, the locks are kept and the failure reported.
		if (key.exists()) {
			throw new MetaDataException(COULD_NOT_DELETE_DISK_SAFE, key);
		}
		// Lock objects already handed out stay with their holders, and later requests get fresh
		// ones.
		oneWriterLocks.remove(key);
		recoveryPointLocks.remove(key);
	}

	@Override
	public synchronized Lock getDiskSafeOneWriterLock(File diskSafePath) {
		File key = key(diskSafePath);
		Lock lock = oneWriterLocks.get(key);
		// Made lazily and kept, so every caller for the same normalized path shares one lock
		// object.
		if (lock == null) {
			lock = new OneWriterLock();
			oneWriterLocks.put(key, lock);
		}
		return lock;
	}

	@Override
	public synchronized ReadWriteLock getRPLock(File diskSafePath, Long recoveryPointID) {
		File key = key(diskSafePath);
		Map<Long, ReadWriteLock> locks = recoveryPointLocks.get(key);
		if (locks == null) {
			locks = new HashMap<Long, ReadWriteLock>();
			recoveryPointLocks.put(key, locks);
		}
		// Keyed first by disk safe, then by recovery point id, so the same id in two safes gets
		// two separate locks.
		ReadWriteLock lock = locks.get(recoveryPointID);
		if (lock == null) {
			lock = new ReentrantReadWriteLock();
			locks.put(recoveryPointID, lock);
		}
		return lock;
	}

	/**
	 * The writer's lock of a disk safe. It is taken by the metadata's first write and given back
	 * when the metadata closes, which may be in another thread, so it has no owning thread.
	 */
	private static class OneWriterLock implements Lock {
		/**
		 * One permit. A second lock() blocks even in the same thread, because the lock is not
		 * reentrant. unlock() may come from any thread, where a ReentrantLock would throw
		 * IllegalMonitorStateException.
		 */
		private final Semaphore permit = new Semaphore(1);

		@Override
		public void lock() {
			// Waits without reacting to interrupts.
			permit.acquireUninterruptibly();
		}

		@Override
		public void lockInterruptibly() throws InterruptedException {
			permit.acquire();
		}

		@Override
		public boolean tryLock() {
			return permit.tryAcquire();
		}

		@Override
		public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
			return permit.tryAcquire(time, unit);
		}

		@Override
		public void unlock() {
			permit.release();
		}

		@Override
		public Condition newCondition() {
			// Offers no conditions.
			throw new UnsupportedOperationException();
		}
	}
}

/*
 * Declares where the locks of disk safes come from, keyed by the disk safe's directory and, for
 * recovery point locks, also by the recovery point's id.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Holds the locks of the disk safes: one writer per disk safe, and a read/write lock per recovery
 * point.
 */
public interface IDiskSafeLockHolder {
	/** The lock that one writer of the disk safe holds. */
	Lock getDiskSafeOneWriterLock(File diskSafePath);

	/**
	 * Readers of a recovery point share its read lock, while a writer takes the write lock and
	 * excludes them.
	 */
	ReadWriteLock getRPLock(File diskSafePath, Long recoveryPointID);
}

/*
 * Keeps the two sizes of one disk safe, read again through DiskSafeManager each time the cache
 * updates the entry.
 */
package com.dalralin.backup.server.cache;

import java.io.File;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

import mazz.i18n.annotation.I18NMessage;

/**
 * The sizes of one disk safe: its bytes on disk and the bytes of the deltas its block stores hold.
 * A closed disk safe keeps the sizes last read.
 */
public class DiskSafeCacheEntry extends CacheEntry<DiskSafePointer> {
	@I18NMessage("Failed to read the size of disk safe ''{0}''")
	public static final String FAILED_TO_READ_DISK_SAFE_SIZE = "Errors.Main.failed-to-read-disk-safe-size";

	private final DiskSafePointer pointer;

	private Long onDiskSize = 0L;

	private Long deltaSize = 0L;

	public DiskSafeCacheEntry(DiskSafePointer pointer) {
		this.pointer = pointer;
	}

	@Override
	protected void load() throws CacheUpdateException {
		// Not open covers both false and null. The sizes then stay as they were, which is 0 until
		// a read succeeds.
		if (!Boolean.TRUE.equals(pointer.getOpen())) {
			return;
		}
		File diskSafeFile = pointer.getDiskSafeFile();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		try {
			// The metadata is borrowed from the manager and handed back in finally, and only when
			// opening succeeded.
			meta = manager.openDiskSafe(diskSafeFile);
			DiskSafeSizeStats stats = meta.getSizeStats();
			// Both sizes are set only after getSizeStats succeeds, so its failure leaves the
			// previous pair intact.
			onDiskSize = stats.getSizeInBytes();
			deltaSize = stats.getBlocksBytes();
		} catch (MetaDataException e) {
			throw new CacheUpdateException(e, FAILED_TO_READ_DISK_SAFE_SIZE, pointer.getDescription());
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeFile, meta);
			}
		}
	}

	public Long getOnDiskSize() {
		return onDiskSize;
	}

	public Long getDeltaSize() {
		return deltaSize;
	}
}

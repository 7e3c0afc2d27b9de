package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;

/**
 * What the disk safes on one volume use, summed from their DiskSafeCache entries: their bytes on
 * disk and their deltas' bytes, which the volume's quotas are measured against.
 */
public class VolumeCacheEntry extends CacheEntry<Volume> {
	private final Volume volume;

	private Long onDiskSize = 0L;

	private Long totalDeltaSize = 0L;

	public VolumeCacheEntry(Volume volume) {
		this.volume = volume;
	}

	@Override
	protected void load() throws CacheUpdateException {
		long onDisk = 0;
		long delta = 0;
		for (DiskSafePointer pointer : EntityManagerFacade.findByQueryParameter(DiskSafePointer.class,
				new QueryParameter<Volume>("volume", "volume", volume, QueryComparisonOperator.EQUAL))) {
			DiskSafeCacheEntry entry = (DiskSafeCacheEntry) DiskSafeCache.getInstance().getCacheEntry(pointer);
			onDisk += entry.getOnDiskSize();
			delta += entry.getDeltaSize();
		}
		onDiskSize = onDisk;
		totalDeltaSize = delta;
	}

	public Long getOnDiskSize() {
		return onDiskSize;
	}

	public Long getTotalDeltaSize() {
		return totalDeltaSize;
	}
}

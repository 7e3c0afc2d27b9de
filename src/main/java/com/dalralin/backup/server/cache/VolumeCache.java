package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Volume;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Caches what the disk safes on each storage volume use.
 */
public class VolumeCache extends BaseCache<Volume> {
	protected static final Logger logger = LoggerFactory.getLogger(VolumeCache.class);

	@I18NMessage("Failed to update cache for volume ''{0}''")
	public static final String FAILED_TO_UPDATE_CACHE_FOR_VOLUME = "Errors.Main.failed-to-update-cache-for-volume";

	protected static final VolumeCache instance = new VolumeCache();

	private VolumeCache() {
	}

	public static VolumeCache getInstance() {
		return instance;
	}

	/**
	 * Adds an entry for every volume found and refreshes each one; a failure on one volume is
	 * logged and the loop goes on.
	 */
	@Override
	public void update() {
		for (Volume volume : EntityManagerFacade.findAll(Volume.class)) {
			if (!cacheMap.containsKey(volume)) {
				cacheMap.put(volume, getNewCacheEntry(volume));
			}
			try {
				updateCacheEntry(volume);
			} catch (CacheUpdateException e) {
				logger.error(e, FAILED_TO_UPDATE_CACHE_FOR_VOLUME, volume.getName());
			}
		}
	}

	@Override
	protected CacheEntry<Volume> getNewCacheEntry(Volume key) {
		return new VolumeCacheEntry(key);
	}
}

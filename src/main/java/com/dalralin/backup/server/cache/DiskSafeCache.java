/*
 * Singleton cache keyed by DiskSafePointer. Each update pass loads every pointer through
 * EntityManagerFacade, adds entries for new ones and refreshes each entry. A failure is logged per
 * pointer, so one failing disk safe does not stop the others from refreshing.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class DiskSafeCache extends BaseCache<DiskSafePointer> {
	protected static final Logger logger = LoggerFactory.getLogger(DiskSafeCache.class);
	
	@I18NMessage("Failed to update cache for disk safe ''{0}''")
	public static final String FAILED_TO_UPDATE_CACHE_FOR_DISK_SAFE = "Errors.Main.failed-to-update-cache-for-disk-safe";	

	
	protected static final DiskSafeCache instance = new DiskSafeCache();
	
	private DiskSafeCache(){		
	}
	
	public static DiskSafeCache getInstance(){
		return instance;
	}
	
	@Override
	public void update() {		
		for (DiskSafePointer ptr : EntityManagerFacade.findAll(DiskSafePointer.class)) {
			if (!cacheMap.containsKey(ptr)) {
				cacheMap.put(ptr, new DiskSafeCacheEntry(ptr));
			}

			try {
				// updateCacheEntry locks the entry, so a concurrent getCacheEntry(ptr, true) waits
				// for this refresh to finish.
				updateCacheEntry(ptr);
			} catch (CacheUpdateException e) {
				logger.error(e, FAILED_TO_UPDATE_CACHE_FOR_DISK_SAFE, ptr.getDescription());				
			}
		}		
	}

	@Override
	protected CacheEntry<DiskSafePointer> getNewCacheEntry(
			DiskSafePointer key) {
		return new DiskSafeCacheEntry(key);
	}

}

/*
 * Keeps one CacheEntry per key in a synchronized map and creates missing entries through the
 * subclass's getNewCacheEntry. Entries are refreshed on request or by the CacheUpdateThread that
 * start launches, which calls the subclass's update. Each refresh runs while holding that entry's
 * monitor.
 */
package com.dalralin.backup.server.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseCache<T> implements Cache<T> {
	protected Map<T, CacheEntry<T>> cacheMap = Collections.synchronizedMap(new HashMap<T, CacheEntry<T>>());
	protected CacheUpdateThread updaterThread;


	/**
	 * Never refreshes the entry; it only absorbs the checked exception that the two-argument form
	 * declares.
	 */
	public CacheEntry<T> getCacheEntry(T key) {
		CacheEntry<T> rval = null;
		try {
			rval = getCacheEntry(key, false);
		} catch (CacheUpdateException e) {
		}

		return rval;
	}

	public CacheEntry<T> getCacheEntry(T key, boolean update) throws CacheUpdateException {
		if (!cacheMap.containsKey(key)) {
			cacheMap.put(key, this.getNewCacheEntry(key));
		}

		if (update) {
			updateCacheEntry(key);
		}

		return cacheMap.get(key);
	}

	@Override
	public abstract void update();

	protected abstract CacheEntry<T> getNewCacheEntry(T key);

	/**
	 * Locking the entry means a caller's refresh and the updater thread's refresh of the same key
	 * never overlap.
	 */
	protected void updateCacheEntry(T key) throws CacheUpdateException {
		synchronized (cacheMap.get(key)) {
			cacheMap.get(key).update();
		}
	}

	@Override
	public void shutdown() {
		// start must have run first, since updaterThread is null until then.
		updaterThread.shutdown();
	}

	@Override
	public void start() {
		updaterThread = new CacheUpdateThread(this);
		updaterThread.start();
	}
}

/*
 * Contract for a keyed cache: lookups create or refresh entries, update refreshes them all, and
 * start and shutdown bound background refreshing.
 */
package com.dalralin.backup.server.cache;

public interface Cache<T> {
	public void start();
	public void shutdown();
	public CacheEntry<T> getCacheEntry(T src);
	public CacheEntry<T> getCacheEntry(T src, boolean update) throws CacheUpdateException;
	public void update();
}

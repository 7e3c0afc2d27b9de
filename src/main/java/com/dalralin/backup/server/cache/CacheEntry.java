/*
 * Base for cache entries: update runs the subclass's load and records the outcome in the loaded
 * flag and the last failure.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.util.LocalizedException;

/**
 * What a cache holds about one source object, read again on each update. An entry is loaded once
 * its first update has run; the exception of the last update that failed stays until one succeeds.
 */
public abstract class CacheEntry<T> {
	private boolean loaded = false;

	private LocalizedException loadException;

	public void update() throws CacheUpdateException {
		try {
			load();
			loadException = null;
		} catch (CacheUpdateException e) {
			loadException = e;
			throw e;
		} finally {
			// Set in finally, so a first update that fails still counts as loaded. A runtime
			// exception from load also sets it, but leaves loadException unchanged.
			loaded = true;
		}
	}

	/**
	 * Reads the source again.
	 */
	protected abstract void load() throws CacheUpdateException;

	public Boolean getLoaded() {
		return loaded;
	}

	public LocalizedException getLoadException() {
		return loadException;
	}
}

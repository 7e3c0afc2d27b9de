/*
 * Owns the three storage caches in a fixed order, set once in the constructor, and starts or stops
 * them together as one service.
 */
package com.dalralin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.dalralin.backup.server.cache.Cache;
import com.dalralin.backup.server.cache.DiskSafeCache;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

/**
 * Starts the storage caches, each refreshed by its own thread: the disk safes, the native disks
 * that hold them and the storage volumes; stops them in reverse.
 */
public class StorageCacheWrapper implements Wrapper {

	private static final String NAME = "Storage Cache Wrapper";

	private static final StorageCacheWrapper instance = new StorageCacheWrapper();

	private Boolean started = false;

	private final List<Cache<?>> caches = new ArrayList<Cache<?>>();

	private StorageCacheWrapper() {
		caches.add(DiskSafeCache.getInstance());
		caches.add(NativeDiskCache.getInstance());
		caches.add(VolumeCache.getInstance());
	}

	public static StorageCacheWrapper getInstance() {
		return instance;
	}

	public String getName() {
		return NAME;
	}

	public Boolean isStarted() {
		return started;
	}

	public void start() throws StartupException {
		for (Cache<?> cache : caches) {
			// When a cache's start throws, the caches after it are not started and started stays
			// false.
			cache.start();
		}
		started = true;
	}

	public void shutdown() throws ShutdownException {
		// The reversal works on a copy, so the caches list keeps its start order for the next
		// start. Stopping runs volumes, then native disks, then disk safes.
		List<Cache<?>> reversed = new ArrayList<Cache<?>>(caches);
		Collections.reverse(reversed);
		for (Cache<?> cache : reversed) {
			cache.shutdown();
		}
		started = false;
	}
}

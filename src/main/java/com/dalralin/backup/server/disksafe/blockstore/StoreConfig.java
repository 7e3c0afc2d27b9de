/*
 * Immutable settings that BlockStores hands to every SQLite store it opens or creates.
 */
package com.dalralin.backup.server.disksafe.blockstore;

/**
 * How new block stores are made: the database's page cache size (in pages) and how it gives free
 * pages back to the file system.
 */
public class StoreConfig {
	private final int cacheSize;

	private final BlockStoreDb.VacuumMode vacuumMode;

	public StoreConfig(int cacheSize, BlockStoreDb.VacuumMode vacuumMode) {
		this.cacheSize = cacheSize;
		this.vacuumMode = vacuumMode;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public BlockStoreDb.VacuumMode getVacuumMode() {
		return vacuumMode;
	}
}

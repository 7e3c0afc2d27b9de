/*
 * Binds BlockStoreDb to a file, passing it the config's cache size and vacuum mode along with the
 * config itself.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.io.File;

/**
 * A block store in an SQLite file ({@link BlockStoreDb} holds its SQL and work).
 */
class SqliteBlockStore extends BlockStoreDb {
	SqliteBlockStore(File file, StoreConfig config) {
		super(file, config.getCacheSize(), config.getVacuumMode(), config);
	}
}

/*
 * Process-wide registry of open SQLite block stores, shared through getInstance. Every public
 * method is synchronized on the one instance. openStores and referenceCounts change together, so
 * all holders of an id share one BlockStore until the last return closes it. Opening goes file
 * check, construct, load, register. Creating goes existence check, construct, create, register
 * with a count of 1.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

/**
 * The block stores of all disk safes. A device's store is the file "&lt;device id&gt;.db" in its
 * disk safe's directory. A store is opened on its first {@link #getBlockStore} and closed when
 * the last user returns it.
 */
public class BlockStores implements BlockStoreManager {
	@I18NMessage("Block store {0} does not exist")
	public static final String NO_SUCH_BLOCK_STORE = "Errors.BlockStore.no-such-block-store";

	@I18NMessage("Block store {0} already exists")
	public static final String BLOCK_STORE_EXISTS = "Errors.BlockStore.block-store-exists";

	public static final String BLOCK_STORE_EXTENSION = ".db";

	private static final BlockStores instance = new BlockStores();

	/**
	 * One config shared by every store this registry opens: a 2000-page cache and incremental
	 * vacuum.
	 */
	private final StoreConfig config = new StoreConfig(2000, BlockStoreDb.VacuumMode.VACUUM_MODE_INCREMENTAL);

	private final Map<BlockStoreId, BlockStore> openStores = new HashMap<BlockStoreId, BlockStore>();

	private final Map<BlockStoreId, Integer> referenceCounts = new HashMap<BlockStoreId, Integer>();

	private BlockStores() {
	}

	public static BlockStores getInstance() {
		return instance;
	}

	public static File getFileForBlockStore(BlockStoreId id) {
		// For example, disk safe path /data/safe1 and device id dev7 give /data/safe1/dev7.db.
		return new File(id.getDiskSafePath(), id.getDeviceID() + BLOCK_STORE_EXTENSION);
	}

	@Override
	public synchronized BlockStore getBlockStore(BlockStoreId id) throws BlockStoreException {
		BlockStore store = openStores.get(id);
		if (store == null) {
			File file = getFileForBlockStore(id);
			if (!file.exists()) {
				throw new BlockStoreException(NO_SUCH_BLOCK_STORE, file);
			}
			store = new SqliteBlockStore(file, config);
			try {
				store.load();
			} catch (BlockStoreException e) {
				store.close();
				throw e;
			}
			openStores.put(id, store);
		}
		referenceCounts.put(id, getReferenceCount(id) + 1);
		return store;
	}

	@Override
	public synchronized BlockStore createBlockStore(BlockStoreId id, int blockSize, EncryptionType encryptionType) throws BlockStoreException {
		File file = getFileForBlockStore(id);
		// Refused both while the store is open and when its file exists, so an existing store is
		// never created over.
		if (openStores.containsKey(id) || file.exists()) {
			throw new BlockStoreException(BLOCK_STORE_EXISTS, file);
		}
		BlockStore store = new SqliteBlockStore(file, config);
		try {
			store.create(id.getDeviceID(), blockSize, encryptionType);
		} catch (BlockStoreException e) {
			// A failed create destroys the new store instead of closing it, and nothing is
			// registered for the id.
			store.destroy();
			throw e;
		}
		openStores.put(id, store);
		referenceCounts.put(id, 1);
		return store;
	}

	@Override
	public synchronized void returnBlockStore(BlockStoreId id, BlockStore blockStore) throws BlockStoreException {
		// A count of 2 drops to 1 and the store stays open. A count of 1 drops to 0, both entries
		// are removed and the store passed in is the one closed.
		int count = getReferenceCount(id) - 1;
		if (count > 0) {
			referenceCounts.put(id, count);
			return;
		}
		referenceCounts.remove(id);
		openStores.remove(id);
		blockStore.close();
	}

	private int getReferenceCount(BlockStoreId id) {
		Integer count = referenceCounts.get(id);
		return count == null ? 0 : count;
	}
}

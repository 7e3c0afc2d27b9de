/*
 * Pairs the recovery point a backup writes into with the block store and manager it came from. A
 * single finish ends the backup by committing or rolling back, and then gives the store back.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreId;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreManager;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPoint2;

/**
 * Takes the blocks of one device while it is backed up into a recovery point, and gives its block
 * store back when the backup finishes.
 */
public class BlockWriter {
	private final BlockStoreManager manager;

	private final BlockStoreId blockStoreID;

	private final BlockStore blockStore;

	private final RecoveryPoint2 recoveryPointWriter;

	public BlockWriter(BlockStoreManager manager, BlockStoreId blockStoreID, BlockStore blockStore, RecoveryPoint2 recoveryPointWriter) {
		this.manager = manager;
		this.blockStoreID = blockStoreID;
		this.blockStore = blockStore;
		this.recoveryPointWriter = recoveryPointWriter;
	}

	/** Where the backup writes the device's changed blocks and allocated extents. */
	public RecoveryPoint2 getRecoveryPointWriter() {
		return recoveryPointWriter;
	}

	/** Keeps (success) or drops the written blocks and returns the block store. */
	public void finish(boolean success) throws BlockStoreException {
		// The store goes back to the manager even if the commit or rollback throws. Call finish
		// once per writer, to match the one get or create that supplied the store.
		try {
			recoveryPointWriter.finish(success);
		} finally {
			manager.returnBlockStore(blockStoreID, blockStore);
		}
	}
}

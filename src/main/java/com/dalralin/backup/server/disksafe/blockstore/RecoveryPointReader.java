/*
 * Holds a block store and one of its recovery points for a caller that only reads block sums. Its
 * close both closes the point and returns the store to the manager it came from.
 */
package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Reads the block sums of a device's last backed-up recovery point, so that a new backup can
 * compare against it. {@link #close()} gives the block store back.
 */
public class RecoveryPointReader {
	private final BlockStoreManager manager;

	private final BlockStoreId blockStoreID;

	private final BlockStore blockStore;

	private final RecoveryPoint2 recoveryPoint;

	public RecoveryPointReader(BlockStoreManager manager, BlockStoreId blockStoreID, BlockStore blockStore, RecoveryPoint2 recoveryPoint) {
		this.manager = manager;
		this.blockStoreID = blockStoreID;
		this.blockStore = blockStore;
		this.recoveryPoint = recoveryPoint;
	}

	public long getTotalBlockCount() {
		return recoveryPoint.getTotalBlockCount();
	}

	public byte[] readBlockSum(long blockNum) throws BlockStoreException {
		return recoveryPoint.readBlockSum(blockNum);
	}

	public void close() throws BlockStoreException {
		// The store is returned even when closing the point throws, so the manager's reference
		// count still drops.
		try {
			recoveryPoint.close();
		} finally {
			manager.returnBlockStore(blockStoreID, blockStore);
		}
	}
}

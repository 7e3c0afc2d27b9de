/*
 * Wraps one recovery point id and routes its reads and writes to the owning BlockStore. A point
 * only commits or rolls back once startWriting has marked it as writing. While writing it counts
 * blocks and bytes so that a successful finish can add them to the store header.
 */
package com.dalralin.backup.server.disksafe.blockstore;

/**
 * One recovery point of a block store. Opened, it gives the sums of the device's blocks as they
 * were when it was taken; made by {@link BlockStore#newRecoveryPoint(long)}, it takes the blocks
 * of a backup until {@link #finish(boolean)}.
 */
public class RecoveryPoint2 {
	private final BlockStore blockStore;

	private final long id;

	private final long totalBlockCount;

	/**
	 * Running totals of this point's writes, passed to the store header only on a successful
	 * finish.
	 */
	private long blocksWritten;

	private long bytesWritten;

	/**
	 * Set only by startWriting. Without it, finish and close do nothing, so a point opened only
	 * for reading never commits or rolls back the store.
	 */
	private boolean writing;

	RecoveryPoint2(BlockStore blockStore, long id, long totalBlockCount) {
		this.blockStore = blockStore;
		this.id = id;
		this.totalBlockCount = totalBlockCount;
	}

	BlockStore getBlockStore() {
		return blockStore;
	}

	public long getId() {
		return id;
	}

	/** The number of blocks of the device when the recovery point was taken. */
	public long getTotalBlockCount() {
		return totalBlockCount;
	}

	public byte[] readBlockSum(long blockNum) throws BlockStoreException {
		return blockStore.readBlockSum(id, blockNum);
	}

	/** Stores a block that changed in this recovery point, with its sum. */
	public void writeBlock(long blockNum, byte[] data, byte[] blockSum) throws BlockStoreException {
		blockStore.writeBlock(id, blockNum, data, blockSum);
		// Counted only after the store accepts the block, so a failed write is not counted. Two
		// 4096-byte blocks give 2 blocks and 8192 bytes.
		blocksWritten++;
		bytesWritten += data.length;
	}

	/** Records that the blocks [startBlock, startBlock + blockCount) were allocated. */
	public void addAllocatedExtent(long startBlock, long blockCount) throws BlockStoreException {
		blockStore.writeAllocatedExtent(id, startBlock, blockCount);
	}

	void startWriting() {
		writing = true;
	}

	/**
	 * Ends a backup into this recovery point: with success its blocks are committed and counted
	 * in the store's header, else they are rolled back.
	 */
	public void finish(boolean success) throws BlockStoreException {
		if (!writing) {
			return;
		}
		// Cleared before the commit or rollback, so a second finish, or the close that follows,
		// does nothing even if the first one threw.
		writing = false;
		if (success) {
			blockStore.updateHeaderStats(blocksWritten, bytesWritten);
			blockStore.commitChanges();
		} else {
			blockStore.rollbackChanges();
		}
	}

	/** Closes the recovery point; a backup that was not finished is rolled back. */
	public void close() throws BlockStoreException {
		finish(false);
	}
}

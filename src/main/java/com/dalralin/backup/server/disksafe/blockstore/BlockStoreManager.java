/*
 * Lends open block stores out by id, so that holders of the same store share one object until the
 * last one gives it back.
 */
package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Hands out the open block stores of the disk safes: each {@link #getBlockStore} or
 * {@link #createBlockStore} is matched by a {@link #returnBlockStore}.
 */
public interface BlockStoreManager {
	/** Opens the existing block store of a device. */
	BlockStore getBlockStore(BlockStoreId id) throws BlockStoreException;

	/** Makes the block store of a device that has none yet. */
	BlockStore createBlockStore(BlockStoreId id, int blockSize, EncryptionType encryptionType) throws BlockStoreException;

	/**
	 * Must get the same store that get or create handed out for this id.
	 */
	void returnBlockStore(BlockStoreId id, BlockStore blockStore) throws BlockStoreException;
}

/*
 * Groups the types that describe a block store's own bookkeeping. It is never instantiated, and
 * only the nested HeaderStats carries data.
 */
package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Facts a block store keeps about itself.
 */
public final class BlockStoreInfo {
	private BlockStoreInfo() {
	}

	/** The number of blocks in the store and their bytes, as its header keeps them. */
	public static class HeaderStats {
		private final long blocksInStore;

		private final long blockBytesInStore;

		/**
		 * An immutable pair. Nothing here checks that the byte count fits the block count.
		 */
		public HeaderStats(long blocksInStore, long blockBytesInStore) {
			this.blocksInStore = blocksInStore;
			this.blockBytesInStore = blockBytesInStore;
		}

		public long getBlocksInStore() {
			return blocksInStore;
		}

		public long getBlockBytesInStore() {
			return blockBytesInStore;
		}
	}
}

/*
 * Frees the unused pages of one device's block store in steps and keeps a running count that other
 * threads can poll. vacuum borrows the store from the manager, drives a vacuum cursor to its end
 * or to an interrupt, then closes the cursor and returns the store in that order, whatever
 * happens.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreId;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreManager;
import com.dalralin.backup.server.disksafe.blockstore.BlockStores;
import com.dalralin.backup.server.disksafe.blockstore.Interruptible;
import com.dalralin.backup.server.disksafe.blockstore.VacuumCursor;

/**
 * Vacuums the block store of one device, giving its free pages back to the file system a few at a
 * time, and tells how far it got.
 */
public class VacuumHandle {
	/** The pages freed in one step of the vacuum. */
	public static final int PAGES_PER_STEP = 100;

	private final BlockStoreManager manager;

	private final BlockStoreId blockStoreID;

	/**
	 * Volatile so a thread polling getPagesVacuumed sees progress while another runs vacuum; only
	 * the vacuuming thread writes it.
	 */
	private volatile long pagesVacuumed;

	public VacuumHandle(BlockStoreManager manager, BlockStoreId blockStoreID) {
		this.manager = manager;
		this.blockStoreID = blockStoreID;
	}

	/** The pages freed so far. */
	public long getPagesVacuumed() {
		return pagesVacuumed;
	}

	/**
	 * Frees pages until none are left or the interrupt stops it. A device never backed up has no
	 * block store yet and nothing to free.
	 */
	public void vacuum(Interruptible interrupt) throws BlockStoreException, InterruptedException {
		if (!BlockStores.getFileForBlockStore(blockStoreID).exists()) {
			return;
		}
		BlockStore blockStore = manager.getBlockStore(blockStoreID);
		try {
			VacuumCursor cursor = blockStore.startVacuum(PAGES_PER_STEP);
			try {
				// The count rises each time continueVacuum returns true, and the interrupt is
				// checked between steps. An InterruptedException therefore leaves after a finished
				// step, with the cursor closed before the borrowed store is returned in the outer
				// finally.
				while (cursor.continueVacuum()) {
					pagesVacuumed++;
					// A null interrupt means nothing can stop the vacuum early.
					if (interrupt != null) {
						interrupt.checkInterrupt();
					}
				}
			} finally {
				cursor.close();
			}
		} finally {
			manager.returnBlockStore(blockStoreID, blockStore);
		}
	}
}

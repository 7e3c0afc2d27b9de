package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Is told how the deletion of a recovery point from a block store goes: the blocks found to be
 * deletable in each stage, the blocks deleted and the free pages before and after.
 */
public interface DeleteProgress {
	void startedMerge();

	void startedCalculatingUnallocated();

	void startedCalculatingResized();

	void startedCalculatingOverwritten();

	void calculatedBlocks(long numBlocks);

	void startedDeleting();

	void deletedBlocks(long numBlocks, long numBytes);

	void finishedMerge(boolean success);

	void setFreePagesBefore(long freePages);

	void setFreePagesAfter(long freePages);
}

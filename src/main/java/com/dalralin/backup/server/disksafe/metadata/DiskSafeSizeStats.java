/*
 * Carries the size figures of a disk safe as one immutable, serializable value. All seven are set
 * once in the constructor and read back through getters, with no checks and no value derived from
 * another.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.io.Serializable;

/**
 * The sizes of a disk safe: its bytes on disk and, over all its block stores, the blocks and their
 * bytes, the free pages and all pages (each also in bytes).
 */
public class DiskSafeSizeStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long sizeInBytes;

	private final long blocksCount;

	private final long blocksBytes;

	private final long freeListCount;

	private final long freeListBytes;

	private final long pageCount;

	private final long pageCountBytes;

	/**
	 * Arguments are stored as given, in this order, so callers must already have made the byte
	 * figures agree with the counts; a swapped pair goes unnoticed.
	 */
	public DiskSafeSizeStats(long sizeInBytes, long blocksCount, long blocksBytes, long freeListCount, long freeListBytes,
			long pageCount, long pageCountBytes) {
		this.sizeInBytes = sizeInBytes;
		this.blocksCount = blocksCount;
		this.blocksBytes = blocksBytes;
		this.freeListCount = freeListCount;
		this.freeListBytes = freeListBytes;
		this.pageCount = pageCount;
		this.pageCountBytes = pageCountBytes;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public long getBlocksCount() {
		return blocksCount;
	}

	public long getBlocksBytes() {
		return blocksBytes;
	}

	public long getFreeListCount() {
		return freeListCount;
	}

	public long getFreeListBytes() {
		return freeListBytes;
	}

	public long getPageCount() {
		return pageCount;
	}

	public long getPageCountBytes() {
		return pageCountBytes;
	}
}

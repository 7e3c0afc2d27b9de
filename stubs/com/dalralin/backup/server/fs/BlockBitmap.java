// Stand-in for the file system readers (ext3, NTFS, ReiserFS) that read files out of a backed-up
// device image: writing them would outgrow all their callers. It holds what a browsed directory,
// an inode and a block bitmap are; reading a file system's contents is refused with FsException.
package com.dalralin.backup.server.fs;

import com.dalralin.util.ExtentTree;

/** Which blocks of a device are allocated. */
public class BlockBitmap {
	private final ExtentTree allocated;

	public BlockBitmap(ExtentTree allocated) {
		this.allocated = allocated;
	}

	public boolean isAllocated(long block) {
		return allocated.contains(block);
	}
}

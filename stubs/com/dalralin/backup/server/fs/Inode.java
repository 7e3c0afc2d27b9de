// Stand-in for the file system readers (ext3, NTFS, ReiserFS) that read files out of a backed-up
// device image: writing them would outgrow all their callers. It holds what a browsed directory,
// an inode and a block bitmap are; reading a file system's contents is refused with FsException.
package com.dalralin.backup.server.fs;

import java.io.Serializable;

/** What a file system records about a file or directory. */
public class Inode implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long inodeNumber;

	private final boolean directory;

	private final long size;

	public Inode(long inodeNumber, boolean directory, long size) {
		this.inodeNumber = inodeNumber;
		this.directory = directory;
		this.size = size;
	}

	public long getInodeNumber() {
		return inodeNumber;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long getSize() {
		return size;
	}
}

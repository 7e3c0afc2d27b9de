// Stand-in for the file system readers (ext3, NTFS, ReiserFS) that read files out of a backed-up
// device image: writing them would outgrow all their callers. It holds what a browsed directory,
// an inode and a block bitmap are; reading a file system's contents is refused with FsException.
package com.dalralin.backup.server.fs;

import java.io.Serializable;

/** Points at an inode of a file system by its number. */
public class InodePtr implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long inodeNumber;

	public InodePtr(long inodeNumber) {
		this.inodeNumber = inodeNumber;
	}

	public long getInodeNumber() {
		return inodeNumber;
	}
}

// Stand-in for the file system readers (ext3, NTFS, ReiserFS) that read files out of a backed-up
// device image: writing them would outgrow all their callers. It holds what a browsed directory,
// an inode and a block bitmap are; reading a file system's contents is refused with FsException.
package com.dalralin.backup.server.fs;

public class FsException extends Exception {
	private static final long serialVersionUID = 1L;

	public FsException(String message) {
		super(message);
	}
}

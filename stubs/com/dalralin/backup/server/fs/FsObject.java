// Stand-in for the file system readers (ext3, NTFS, ReiserFS) that read files out of a backed-up
// device image: writing them would outgrow all their callers. It holds what a browsed directory,
// an inode and a block bitmap are; reading a file system's contents is refused with FsException.
package com.dalralin.backup.server.fs;

import java.io.Serializable;
import java.util.List;

/** A file or directory of a file system. */
public abstract class FsObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	private final Inode inode;

	protected FsObject(String name, Inode inode) {
		this.name = name;
		this.inode = inode;
	}

	public String getName() {
		return name;
	}

	public Inode getInode() {
		return inode;
	}

	/**
	 * Reads the object at path within a file system of the given type. This stand-in reads no
	 * file system and always throws.
	 */
	public static FsObject read(String fileSystemType, List<String> path) throws FsException {
		throw new FsException("Reading " + fileSystemType + " file systems is not part of this build: " + path);
	}

	/** Reads the inode a directory entry points at; this stand-in always throws. */
	public static Inode readInode(String fileSystemType, InodePtr inodePtr) throws FsException {
		throw new FsException("Reading " + fileSystemType + " file systems is not part of this build: inode "
				+ inodePtr.getInodeNumber());
	}
}

// Stand-in for the file system readers (ext3, NTFS, ReiserFS) that read files out of a backed-up
// device image: writing them would outgrow all their callers. It holds what a browsed directory,
// an inode and a block bitmap are; reading a file system's contents is refused with FsException.
package com.dalralin.backup.server.fs;

import java.util.Map;
import java.util.TreeMap;

/** A directory: its entries by name. */
public class Directory extends FsObject {
	private static final long serialVersionUID = 1L;

	private final Map<String, InodePtr> inodePtrMap;

	public Directory(String name, Inode inode, Map<String, InodePtr> inodePtrMap) {
		super(name, inode);
		this.inodePtrMap = new TreeMap<String, InodePtr>(inodePtrMap);
	}

	public Map<String, InodePtr> getInodePtrMap() {
		return inodePtrMap;
	}
}

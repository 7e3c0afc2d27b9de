/*
 * Pairs a directory entry's name in a recovery point with its inode; both are fixed at
 * construction and read through getters.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;

import com.dalralin.backup.server.fs.Inode;

/**
 * A named entry of a directory in a recovery point, with its inode.
 */
public class FileSystemEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final Inode inode;

	public FileSystemEntry(String name, Inode inode) {
		this.name = name;
		this.inode = inode;
	}

	public String getName() {
		return name;
	}

	public Inode getInode() {
		return inode;
	}
}

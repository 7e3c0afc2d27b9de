/*
 * One path a backup leaves out, with its recursive and pattern flags, all fixed once constructed.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;

/**
 * A path that a backup leaves out: with what it holds when recursive, and as a pattern of names
 * when it is a pattern.
 */
public class FileExclusion implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String path;
	private final Boolean recursive;
	private final Boolean pattern;

	public FileExclusion(String path, Boolean recursive, Boolean pattern) {
		this.path = path;
		this.recursive = recursive;
		this.pattern = pattern;
	}

	@Override
	public String toString() {
		// Only the path is printed, so two exclusions that differ only in their flags print alike.
		return path;
	}
}

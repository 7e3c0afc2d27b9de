/*
 * Value key for a block store: BlockStores uses it both to find an already open store and to build
 * the store's file name from the directory and device id.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.io.File;
import java.util.Objects;

/**
 * Names the block store of one device in one disk safe.
 */
public class BlockStoreId {
	private final File diskSafePath;

	private final String deviceID;

	public BlockStoreId(File diskSafePath, String deviceID) {
		// Made absolute so that a relative and an absolute path to one directory give equal ids.
		// It is not normalized, so "a/../b" and "b" still differ. A null path fails here.
		this.diskSafePath = diskSafePath.getAbsoluteFile();
		this.deviceID = deviceID;
	}

	public File getDiskSafePath() {
		return diskSafePath;
	}

	public String getDeviceID() {
		return deviceID;
	}

	@Override
	public boolean equals(Object o) {
		// deviceID may be null and still compares, but diskSafePath never is.
		return o instanceof BlockStoreId && ((BlockStoreId) o).diskSafePath.equals(diskSafePath)
				&& Objects.equals(((BlockStoreId) o).deviceID, deviceID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(diskSafePath, deviceID);
	}

	@Override
	public String toString() {
		return diskSafePath + File.separator + deviceID;
	}
}

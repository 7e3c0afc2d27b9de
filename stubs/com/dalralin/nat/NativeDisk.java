// Stand-in for the native disk library (see NativeLibManager): the volume that holds a path, with
// its free and capacity bytes as last read, found through java.nio.file.FileStore. Two NativeDisks
// are equal when they are the same volume.
package com.dalralin.nat;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;

import mazz.i18n.annotation.I18NMessage;

public class NativeDisk {
	@I18NMessage("No volume holds the path ''{0}''")
	public static final String VOLUME_NOT_FOUND = "Errors.NativeDisk.volume-not-found";

	@I18NMessage("Could not read the volume of ''{0}''")
	public static final String COULD_NOT_READ_VOLUME = "Errors.NativeDisk.could-not-read-volume";

	private final FileStore store;

	private Long freeBytes;

	private Long capacityBytes;

	private NativeDisk(FileStore store) {
		this.store = store;
	}

	/**
	 * The volume that holds the path; a path that does not exist yet lies on the volume of its
	 * nearest existing parent.
	 */
	public static NativeDisk getVolume(String path) throws NativeException, VolumeNotFoundException {
		File file = new File(path).getAbsoluteFile();
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		if (file == null) {
			throw new VolumeNotFoundException(VOLUME_NOT_FOUND, path);
		}
		NativeDisk disk;
		try {
			disk = new NativeDisk(Files.getFileStore(file.toPath()));
		} catch (IOException e) {
			throw new NativeException(e, COULD_NOT_READ_VOLUME, path);
		}
		disk.refresh();
		return disk;
	}

	/**
	 * Reads the volume's free and capacity bytes again.
	 */
	public void refresh() throws NativeException {
		try {
			freeBytes = store.getUsableSpace();
			capacityBytes = store.getTotalSpace();
		} catch (IOException e) {
			throw new NativeException(e, COULD_NOT_READ_VOLUME, getDevice());
		}
	}

	/**
	 * The name of the volume's device.
	 */
	public String getDevice() {
		return store.name();
	}

	public Long getFreeBytes() {
		return freeBytes;
	}

	public Long getCapacityBytes() {
		return capacityBytes;
	}

	public boolean equals(Object o) {
		return o instanceof NativeDisk && store.equals(((NativeDisk) o).store);
	}

	public int hashCode() {
		return store.hashCode();
	}
}

package com.dalralin.backup.server.cache;

import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;

import mazz.i18n.annotation.I18NMessage;

/**
 * The free and capacity bytes of one volume.
 */
public class NativeDiskCacheEntry extends CacheEntry<NativeDisk> {
	@I18NMessage("Failed to read native disk ''{0}''")
	public static final String FAILED_TO_READ_NATIVE_DISK = "Errors.Main.failed-to-read-native-disk";

	private NativeDisk nativeDisk;

	public NativeDiskCacheEntry(NativeDisk nativeDisk) {
		this.nativeDisk = nativeDisk;
	}

	@Override
	protected void load() throws CacheUpdateException {
		try {
			nativeDisk.refresh();
		} catch (NativeException e) {
			throw new CacheUpdateException(e, FAILED_TO_READ_NATIVE_DISK, nativeDisk.getDevice());
		}
	}

	public NativeDisk getNativeDisk() {
		return nativeDisk;
	}

	public void setNativeDisk(NativeDisk nativeDisk) {
		this.nativeDisk = nativeDisk;
	}
}

/*
 * Holds the last loaded licence in a volatile field that reload replaces as a whole, so each
 * reader takes one snapshot into a local and queries that. reload reads the whole file under both
 * FeatureGate locks and parses it with SafeFileReader; a missing file, or any read or parse
 * failure, leaves no licence. Every query answers 0, null or false while no licence is loaded, and
 * none is loaded until reload is first called.
 */
package com.dalralin.util.safe;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * The server's licence: the licence file in the config directory (the file that
 * {@link LicenseActivator} writes), read through {@link SafeFileReader}. Without a readable
 * licence file there is no licence and the count is 0.
 */
public class LicenseStore implements SafeStatus {
	@I18NMessage("Could not read the licence file {0}")
	public static final String READ_FAILED = "Errors.License.read-failed";

	private static final Logger logger = LoggerFactory.getLogger(LicenseStore.class);

	private static final LicenseStore instance = new LicenseStore();

	private volatile SafeFileReader license;

	private volatile File licenseFile;

	public static LicenseStore getInstance() {
		return instance;
	}

	/** Reads the licence file again. */
	public void reload() {
		// The file name is entry 2 of LicenseActivator.decodedStrings, inside the config
		// directory.
		File file = new File(GlobalUtil.configDir, LicenseActivator.decodedStrings[2]);
		SafeFileReader read = null;
		// licenseLock is taken before fileLock and released in reverse order; code that holds both
		// must take them in this order, or two threads could deadlock.
		FeatureGate.licenseLock.lock();
		FeatureGate.fileLock.lock();
		try {
			// A missing file is not an error: read stays null and the licence is cleared without a
			// warning.
			if (file.isFile()) {
				byte[] data = Files.readAllBytes(file.toPath());
				read = new SafeFileReader(data, 0, data.length);
			}
		} catch (IOException | LicenseException | CryptoException e) {
			logger.warn(e, READ_FAILED, file.getPath());
		} finally {
			FeatureGate.fileLock.unlock();
			FeatureGate.licenseLock.unlock();
		}
		// The fields are set after the locks are released; licenseFile is set even when reading
		// failed, so isReadOnly still reports on the file.
		licenseFile = file;
		license = read;
	}

	public int getLicenseCount() {
		SafeFileReader l = license;
		return l == null ? 0 : (int) l.getCount();
	}

	@Override
	public boolean isEnabled() {
		return license != null;
	}

	@Override
	public CDP3Feature getFeature(long flag) {
		SafeFileReader l = license;
		// The first feature whose kind equals flag is returned; null when no licence is loaded or
		// no kind matches.
		if (l != null) {
			for (CDP3Feature feature : l.getFeatures()) {
				if (feature.getKind() == flag) {
					return feature;
				}
			}
		}
		return null;
	}

	/** The licence's type code. */
	@Override
	public long getSequence() {
		SafeFileReader l = license;
		// 0 stands for no licence.
		return l == null ? 0 : l.getType();
	}

	@Override
	public UUID getUuid() {
		SafeFileReader l = license;
		return l == null ? null : l.getUuid();
	}

	/** The length of the licence file in bytes. */
	@Override
	public long getLength() {
		File f = licenseFile;
		// Both fields are tested because a failed reload leaves licenseFile set but license null;
		// a file that has since vanished reads as length 0 through File.length.
		return license == null || f == null ? 0 : f.length();
	}

	@Override
	public boolean isActive() {
		return license != null;
	}

	@Override
	public boolean isReadOnly() {
		File f = licenseFile;
		// Independent of whether the licence parsed: an existing file that this process cannot
		// write counts as read-only, and before the first reload the answer is false.
		return f != null && f.isFile() && !f.canWrite();
	}

	@Override
	public boolean isCompressed() {
		return false;
	}
}

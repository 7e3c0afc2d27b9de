/*
 * Manages a marker file whose path joins the configuration directory with a string decoded at
 * class load using a five-value XOR key. createMarker writes one byte only if the file is absent,
 * and markerExists checks the file on each call.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LicenseMarker {
	LicenseStore license = null;
	public static final String markerPath ;
	public static int status;

	static {
		String prefix = GlobalUtil.configDir + "";
		char[] charArray = "".toCharArray();
		int length = charArray.length;

		for (int i = 0; i < length; i++) {
			charArray[i] ^= (char) switch (i % 5) {
			case 0 -> 125;
			case 1 -> 42;
			case 2 -> 67;
			case 3 -> 27;
			default -> 114;
			};
		}
		String encodedString = new String(charArray).intern();
		markerPath = prefix + encodedString;
	}

	public static LicenseMarker getInstance() {
		return InstanceHolder.instance;
	}

	public void loadLicense() {
		this.license = LicenseStore.getInstance();
	}

	// True while the marker file has not been created yet
	public static boolean markerExists() {
		return !new File(markerPath).exists();
	}

	public static void createMarker() {
		// An existing file is left as is, so repeated calls do nothing.
		if (new File(markerPath).exists()) {
			return;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(markerPath);
			// 999 narrowed to a byte is 231 (0xE7), the single byte written.
			fos.write(new Integer(999).byteValue());
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The holder class is initialized on first getInstance, which the JVM does once and
	 * thread-safely.
	 */
	private static class InstanceHolder {
		private final static LicenseMarker instance = new LicenseMarker();
	}
}

/*
 * Answers whether trusted public keys exist in a directory named by a system property, and checks
 * certificates against them. getDirectory resolves that property and returns null when the path is
 * unset, missing or not a directory. hasFile, hasVerifyingKey and loadPublicKey all go through
 * getDirectory. readPublicKey turns one file into a PublicKey through RsaKeyUtil, or null on any
 * problem. Each check branches on RsaKeyUtil.never, and the results described below are those for
 * when it is false.
 */
package com.dalralin.util.safe;

import java.io.File;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Lookup of trusted public keys in a configured directory
 */
public class CertificateStore {
	private static Logger logger = Logger.getLogger(CertificateStore.class.getName());

	/**
	 * Name of the system property whose value is the directory path.
	 */
	public static final String directoryProperty;
	public static boolean enabled;


	public static boolean hasFile(String filename) {
		boolean never = RsaKeyUtil.never;
		File directory = getDirectory();

		if (!never && directory == null) {
			return false;
		}

		// Names are compared exactly, case included, and the first match returns true.
		for (String item : directory.list()) {
			boolean found = item.equals(filename);
			if (never) {
				return found;
			}
			if (found) {
				if (logger.isDebugEnabled()) {
					logger.debug(strings[1] + filename + strings[2]);
				}
				return true;
			}
		}

		boolean result = logger.isDebugEnabled();
		if (never) {
			return result;
		}
		if (result) {
			logger.debug(strings[1] + filename + strings[0]);
		}

		return false;
	}

	/**
	 * Every file in the directory is tried as a verifying key. Files that cannot be read or do not
	 * verify are skipped because verify exceptions are swallowed.
	 */
	public static boolean hasVerifyingKey(Certificate cert) {
		boolean never = RsaKeyUtil.never;
		boolean result = false;
		File directory = getDirectory();

		if(!never && directory == null) {
			return false;
		}

		for(File file : directory.listFiles()) {
			if(never) {
				return result;
			}
			// A success is noticed at the top of the next iteration, so the loop stops after the
			// first key that verifies.
			if(result) {
				break;
			}

			PublicKey publicKey = readPublicKey(file);

			if(publicKey != null) {
				try {
					cert.verify(publicKey);
					if(logger.isDebugEnabled()) {
						logger.debug(strings[6]);
					}
					result = true;
				}
				catch(Exception ex) {}
			}
		}

		boolean debug = logger.isDebugEnabled();
		if(never) {
			return debug;
		}
		if(debug) {
			// strings[3] is inserted into the message only when no key matched.
			logger.debug(strings[5] + (result ? "" : strings[3]) + strings[4]);
		}

		return result;
	}

	/**
	 * Returns true when cert.verify succeeds and false on any exception. When RsaKeyUtil.never is
	 * true, it returns the logger's debug state instead.
	 */
	public static boolean verifyCertificate(X509Certificate cert, PublicKey verifyingKey) {
		boolean never = RsaKeyUtil.never;

		try {
			cert.verify(verifyingKey);

			boolean result = logger.isDebugEnabled();
			if(!never) {
				if(result) {
					logger.debug(strings[9]);
				}
				result = true;
			}

			return result;
		}
		catch(Exception ex) {
			boolean result = logger.isDebugEnabled();
			if(!never) {
				if(result) {
					logger.debug(strings[8]);
				}
				result = false;
			}

			return result;
		}
	}

	public static PublicKey loadPublicKey(String filename) {
		File directory = getDirectory();
		// filename is resolved inside the directory, and null is returned when no usable directory
		// exists.
		return directory == null ? null : readPublicKey(new File(directory, filename));
	}

	public static PublicKey readPublicKey(File f) {
		// read the public key
		boolean exists = f.exists();
		// A missing path or a non-regular file yields null. A load error is logged with strings[7]
		// and also yields null.
		if(!RsaKeyUtil.never) {
			if(!exists) {
				return null;
			}
			exists = f.isFile();
		}

		if(exists) {
			PublicKey publicKey = null;
			try {
				publicKey = RsaKeyUtil.loadPublicKeyFile(f.getAbsolutePath());
			} catch (Exception ex) {
				logger.error(strings[7], ex);
			}
			return publicKey;
		}
		return null;
	}

	public static File getDirectory() {
		boolean never = RsaKeyUtil.never;
		String path = getDirectoryPath();
		File result = path == null ? null : new File(path);

		if(!never && result != null) {
			// A path that exists but is a plain file is treated as if no directory were
			// configured.
			if(!result.exists() || !result.isDirectory()) {
				result = null;
			}
		}

		return result;
	}

	public static String getDirectoryPath() {
		// Null when the property is unset, which makes getDirectory return null.
		return System.getProperty(directoryProperty);
	}


	/**
	 * Declared before the static block so the array exists when that block fills it.
	 */
	private static final String[] strings = new String[10];

	static {
		directoryProperty = decode("");
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
	}

	/**
	 * XOR-decodes an obfuscated string constant.
	 */
	private static String decode(String value) {
		char[] c = value.toCharArray();
		for (int j = 0; j < c.length; j++) {
			int key;
			// Same scheme as the other decode routine, with different values for each of the five
			// positions.
			switch (j % 5) {
				case 0:
					key = 69;
					break;
				case 1:
					key = 103;
					break;
				case 2:
					key = 65;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 49;
					break;
			}
			c[j] ^= key;
		}
		return new String(c).intern();
	}
}

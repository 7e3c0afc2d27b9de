/*
 * Tests bit flags within a mode mask.
 */
package com.dalralin.util.safe;

/**
 * The mode flags of {@link CertificateTrustManager}.
 */
public class CertificateUsage {
	/**
	 * Every bit of flag must be set in mode, so mode 5 with flag 4 is true and with flag 6 is
	 * false.
	 */
	public static boolean hasFlag(int mode, int flag) {
		return (mode & flag) == flag;
	}
}

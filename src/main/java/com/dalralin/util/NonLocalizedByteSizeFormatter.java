/*
 * Divides by 1024 until the magnitude drops below 1024 or the unit reaches EB. For example, 512
 * gives 512 bytes, 1536 gives 1.50 KB, and a null input gives null.
 */
package com.dalralin.util;

import java.text.DecimalFormat;

/**
 * Formats a byte count in the largest unit that keeps it at one or more, with English unit names.
 */
public class NonLocalizedByteSizeFormatter {
	private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB", "PB", "EB" };

	public static String getFriendlyString(Long bytes) {
		return bytes == null ? null : getFriendlyString(Double.valueOf(bytes.doubleValue()));
	}

	public static String getFriendlyString(Double bytes) {
		if (bytes == null) {
			return null;
		}
		double value = bytes.doubleValue();
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// Plain bytes print with no decimals; every larger unit prints with two.
		return new DecimalFormat(unit == 0 ? "0" : "0.00").format(value) + " " + UNITS[unit];
	}
}

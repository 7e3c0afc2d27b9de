/*
 * Holds one immutable pair of kind and value from a licence. toString() shows the kind's name from
 * SafeFileReader.codeToName and the value, printing UNLIMITED as the word unlimited.
 */
package com.dalralin.util;

import java.io.Serializable;

import com.dalralin.util.safe.SafeFileReader;

/**
 * A feature that a licence grants: its kind and its value (a count, or 0xFFFFFFFF for unlimited).
 */
public class CDP3Feature implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The value of a feature without limit. */
	public static final long UNLIMITED = 4294967295L;

	private final long kind;

	private final long value;

	public CDP3Feature(long kind, long value) {
		this.kind = kind;
		this.value = value;
	}

	public long getKind() {
		return kind;
	}

	public long getValue() {
		return value;
	}

	/** The licence format names no on/off feature kinds: every feature holds a count. */
	public static boolean isBooleanFeature(long kind) {
		return false;
	}

	public static String featureToString(long kind) {
		return SafeFileReader.codeToName(kind);
	}

	public static String valueToString(long kind, long value) {
		// The kind is not consulted. Only the exact UNLIMITED value becomes text, so 4294967294
		// prints as a number and 10 prints as 10.
		return value == UNLIMITED ? "unlimited" : Long.toString(value);
	}

	@Override
	public String toString() {
		return featureToString(kind) + "=" + valueToString(kind, value);
	}
}

/*
 * Holds a UUID as two longs that JPA can embed as two key columns. It converts to and from
 * java.util.UUID for parsing, random creation, ordering and text form.
 */
package com.dalralin.backup.server.om.uuid;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * A UUID that JPA can embed as a key: its two halves are two columns.
 */
@Embeddable
public class UUID implements Serializable, Comparable<UUID> {
	private static final long serialVersionUID = 1L;

	private long leastSignificantBits;

	private long mostSignificantBits;

	/**
	 * JPA needs this no-argument constructor to build the object before it fills in the two halves
	 * from the columns.
	 */
	public UUID() {
	}

	public UUID(long mostSignificantBits, long leastSignificantBits) {
		this.mostSignificantBits = mostSignificantBits;
		this.leastSignificantBits = leastSignificantBits;
	}

	/** Parses the standard text form. */
	public UUID(String name) {
		// Text that is not a valid UUID makes java.util.UUID.fromString throw
		// IllegalArgumentException. fromString below behaves the same way.
		java.util.UUID uuid = java.util.UUID.fromString(name);
		this.mostSignificantBits = uuid.getMostSignificantBits();
		this.leastSignificantBits = uuid.getLeastSignificantBits();
	}

	public static UUID randomUUID() {
		return valueOf(java.util.UUID.randomUUID());
	}

	public static UUID fromString(String name) {
		return valueOf(java.util.UUID.fromString(name));
	}

	private static UUID valueOf(java.util.UUID uuid) {
		return new UUID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}

	public long getLeastSignificantBits() {
		return leastSignificantBits;
	}

	public long getMostSignificantBits() {
		return mostSignificantBits;
	}

	/** The 16 bytes, most significant first. */
	public byte[] getRawBytes() {
		// ByteBuffer is big-endian by default, so for halves 1 and 2, bytes 0 to 7 end in 01 and
		// bytes 8 to 15 end in 02.
		return java.nio.ByteBuffer.allocate(16).putLong(mostSignificantBits).putLong(leastSignificantBits).array();
	}

	@Override
	public int compareTo(UUID o) {
		// Orders the same way java.util.UUID does, comparing the most significant half first.
		return new java.util.UUID(mostSignificantBits, leastSignificantBits)
				.compareTo(new java.util.UUID(o.mostSignificantBits, o.leastSignificantBits));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UUID && ((UUID) o).leastSignificantBits == leastSignificantBits
				&& ((UUID) o).mostSignificantBits == mostSignificantBits;
	}

	@Override
	public int hashCode() {
		// XORs all four 32-bit pieces into one int. For example, most=1L<<32 and least=0 give 1,
		// from the high piece shifted down.
		return (int) (mostSignificantBits ^ (mostSignificantBits >>> 32) ^ leastSignificantBits ^ (leastSignificantBits >>> 32));
	}

	@Override
	public String toString() {
		return new java.util.UUID(mostSignificantBits, leastSignificantBits).toString();
	}
}

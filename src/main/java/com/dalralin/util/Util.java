/*
 * Numbers are big-endian, most significant byte first. Every read or write checks the buffer
 * bounds first and throws UtilException with BUFFER_BOUNDS instead of an
 * ArrayIndexOutOfBoundsException.
 */
package com.dalralin.util;

import java.io.Closeable;
import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

/**
 * Byte and stream helpers: unsigned big-endian numbers in byte arrays, hex text, quiet closing.
 */
public class Util {
	@I18NMessage("Cannot access {0} bytes at offset {1} of a buffer of {2} bytes")
	public static final String BUFFER_BOUNDS = "Errors.Util.buffer-bounds";

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Closes the stream if there is one; an error while closing is ignored. */
	public static void closeStream(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
		}
	}

	public static String toHex(byte[] bytes) {
		StringBuilder buf = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking after the shift keeps the sign bit from leaking in: byte -1 gives ff and
			// byte 10 gives 0a.
			buf.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return buf.toString();
	}

	public static int readUnsigned16(byte[] data, int offset) throws UtilException {
		return (int) read(data, offset, 2);
	}

	public static long readUnsigned32(byte[] data, int offset) throws UtilException {
		return read(data, offset, 4);
	}

	public static long readUnsigned64(byte[] data, int offset) throws UtilException {
		// All 64 bits come back unchanged, so a value with the top bit set reads as a negative
		// long.
		return read(data, offset, 8);
	}

	/** Writes the low 16 bits of the value; returns the number of bytes written. */
	public static int writeUnsigned16(byte[] data, int offset, int value) throws UtilException {
		return write(data, offset, 2, value);
	}

	/** Writes the value in 8 bytes; returns the number of bytes written. */
	public static int writeUnsigned64(byte[] data, int offset, long value) throws UtilException {
		return write(data, offset, 8, value);
	}

	private static long read(byte[] data, int offset, int size) throws UtilException {
		checkBounds(data, offset, size);
		long value = 0;
		for (int i = 0; i < size; i++) {
			// Each byte is masked to the range 0 to 255 before it is shifted in, so bytes 01 02
			// read as 258.
			value = (value << 8) | (data[offset + i] & 0xff);
		}
		return value;
	}

	private static int write(byte[] data, int offset, int size, long value) throws UtilException {
		checkBounds(data, offset, size);
		for (int i = size - 1; i >= 0; i--) {
			// The cast keeps the low 8 bits, and the highest index is filled first. For example,
			// 258 in two bytes is written as 01 02.
			data[offset + i] = (byte) value;
			value >>>= 8;
		}
		return size;
	}

	private static void checkBounds(byte[] data, int offset, int size) throws UtilException {
		// Subtracting instead of adding avoids int overflow in offset + size. For example, with a
		// 4-byte buffer and size 8, every offset fails.
		if (offset < 0 || offset > data.length - size) {
			throw new UtilException(BUFFER_BOUNDS, size, offset, data.length);
		}
	}
}

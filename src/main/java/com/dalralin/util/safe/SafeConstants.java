/*
 * Decodes eighteen string constants at class load with a five-value XOR key and gathers them into
 * two arrays: allKeys holds all eighteen in numeric order, and selectedKeys holds only constant11
 * and constant16. The enabled flag starts false and is never set here.
 */
package com.dalralin.util.safe;

public class SafeConstants {

	public static final String constant10;
	public static final String constant13;
	public static final String constant12;
	public static final String constant7;
	public static final String constant5;
	public static final String constant8;
	public static final String constant9;
	public static final String constant1;
	public static final String constant2;
	public static final String constant3;
	public static final String constant4;
	public static final String constant18;
	public static final String constant6;
	public static final String constant17;
	public static final String constant16;
	public static final String constant15;
	public static final String constant14;
	public static final String constant11;

	public static final String[] allKeys;
	public static final String[] selectedKeys;
	public static boolean enabled;

	static{
		// Each blank final must be assigned exactly once in this block; their order among
		// themselves does not matter, because every decode call is independent, but all must come
		// before the arrays are built.
		constant6 = decode("");
		constant2 = decode("");
		constant5 = decode("");
		constant3 = decode("");
		constant12 = decode("");
		constant14 = decode("");
		constant11 = decode("");
		constant10 = decode("");
		constant16 = decode("");
		constant9 = decode("");
		constant7 = decode("");
		constant8 = decode("");
		constant1 = decode("");
		constant17 = decode("");
		constant15 = decode("");
		constant18 = decode("");
		constant13 = decode("");
		constant4 = decode("");

		// Index i holds constant(i+1), so allKeys[10] is constant11.
		allKeys = new String[] {
				constant1, constant2,
				constant3, constant4,
				constant5, constant6,
				constant7, constant8,
				constant9, constant10,
				constant11, constant12,
				constant13, constant14,
				constant15, constant16,
				constant17,	constant18, 
		};

		// Both entries also appear in allKeys, at indexes 10 and 15.
		selectedKeys = new String[] {
				constant11, constant16
		};
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String a) {
		char[] b1 = a.toCharArray();
		int d = b1.length;
		for (int e = 0; d > e; e++) {
			b1[e] ^= (char) switch (e % 5) {
			case 0 -> 13;
			case 1 -> 4;
			case 2 -> 116;
			case 3 -> 1;
			default -> 28;
			};
		}
		return new String(b1).intern();
	}

}

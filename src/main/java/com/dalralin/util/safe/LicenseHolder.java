package com.dalralin.util.safe;

/**
 * The codes that a licence may hold, shared by the classes that read and describe licences.
 */
public interface LicenseHolder {
	/** Licence types, as {@link SafeFileReader#codeToName(long)} names them. */
	long[] validTypes = { 3974885627L, 3974885629L };

	/** Kinds of the key entries of a licence, as {@link LicenseKey#describeSerial(long)} names them. */
	long[] validEntryKinds = { 3974881762L, 3974881763L, 3974881764L };

	/** Feature kinds, as {@link SafeFileReader#codeToName(long)} names them. */
	long[] validFeatureKinds = { 15873123L, 15873124L, 15873120L, 15873113L, 13L, 131L, 132L };

	/** Serials of the key entries that {@link LicenseKey#isSerialKnown(long)} knows. */
	long[] knownSerials = validEntryKinds;
}

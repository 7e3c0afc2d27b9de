package com.dalralin.backup.server.disksafe.blockstore;

/**
 * How the blocks of a disk safe are encrypted; BLOWFISH blocks are read with the disk safe's
 * Blowfish key.
 */
public enum EncryptionType {
	NONE, BLOWFISH
}

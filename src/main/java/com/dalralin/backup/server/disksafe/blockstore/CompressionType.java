package com.dalralin.backup.server.disksafe.blockstore;

/**
 * How the blocks of a recovery point are compressed.
 */
public enum CompressionType {
	NONE, QUICKLZ
}

package com.dalralin.backup.server.disksafe.blockstore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The block sums of one recovery point as {@link BlockStoreDb#readAllBlockSums(long)} hands them
 * out: each row is a block number and the sum of the block stored for it.
 */
public class BlockSumCursor {
	public BlockSumCursor(long recoveryPointID, PreparedStatement statement, ResultSet results) {
	}
}

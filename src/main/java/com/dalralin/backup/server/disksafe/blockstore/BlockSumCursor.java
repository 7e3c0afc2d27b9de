package com.dalralin.backup.server.disksafe.blockstore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

/**
 * Walks the block sums of one recovery point: each row is a block number and the sum of the block
 * stored for it.
 */
public class BlockSumCursor {
	@I18NMessage("Failed to read block sums of recovery point {0}")
	public static final String READ_ERROR = "Errors.BlockStore.failed-to-read-block-sums";

	private final long recoveryPointID;

	private final PreparedStatement statement;

	private final ResultSet results;

	public BlockSumCursor(long recoveryPointID, PreparedStatement statement, ResultSet results) {
		this.recoveryPointID = recoveryPointID;
		this.statement = statement;
		this.results = results;
	}

	public boolean next() throws BlockStoreException {
		try {
			return results.next();
		} catch (SQLException e) {
			throw new BlockStoreException(e, READ_ERROR, recoveryPointID);
		}
	}

	public long getBlockNumber() throws BlockStoreException {
		try {
			return results.getLong(1);
		} catch (SQLException e) {
			throw new BlockStoreException(e, READ_ERROR, recoveryPointID);
		}
	}

	public byte[] getBlockSum() throws BlockStoreException {
		try {
			return results.getBytes(2);
		} catch (SQLException e) {
			throw new BlockStoreException(e, READ_ERROR, recoveryPointID);
		}
	}

	public void close() throws BlockStoreException {
		try {
			results.close();
			statement.close();
		} catch (SQLException e) {
			throw new BlockStoreException(e, READ_ERROR, recoveryPointID);
		}
	}
}

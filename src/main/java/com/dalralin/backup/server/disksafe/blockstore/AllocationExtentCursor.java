package com.dalralin.backup.server.disksafe.blockstore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

/**
 * Walks the allocated extents of one recovery point: each row is the first block of a run of
 * allocated blocks and the number of blocks in it.
 */
public class AllocationExtentCursor {
	@I18NMessage("Failed to read allocation extents of recovery point {0}")
	public static final String READ_ERROR = "Errors.BlockStore.failed-to-read-allocation-extents";

	private final long recoveryPointID;

	private final PreparedStatement statement;

	private final ResultSet results;

	public AllocationExtentCursor(long recoveryPointID, PreparedStatement statement, ResultSet results) {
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

	public long getStartBlock() throws BlockStoreException {
		try {
			return results.getLong(1);
		} catch (SQLException e) {
			throw new BlockStoreException(e, READ_ERROR, recoveryPointID);
		}
	}

	public long getBlockCount() throws BlockStoreException {
		try {
			return results.getLong(2);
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

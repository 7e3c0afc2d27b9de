package com.dalralin.backup.server.disksafe.blockstore;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;

import mazz.i18n.annotation.I18NMessage;

import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.util.ExtentTree;

/**
 * The blocks of one device in a disk safe, kept in a database file: for each recovery point the
 * blocks that changed in it, their sums and the device's allocated extents. A block of a recovery
 * point is the newest version stored at or before it. The subclass gives the SQL and the work that
 * depends on its database; this class opens the file, prepares the statements and reads and writes
 * recovery points through them.
 */
public abstract class BlockStore {
	@I18NMessage("Failed to open block store {0}")
	public static final String OPEN_ERROR = "Errors.BlockStore.failed-to-open-block-store";

	@I18NMessage("Failed to close block store {0}")
	public static final String CLOSE_ERROR = "Errors.BlockStore.failed-to-close-block-store";

	@I18NMessage("Failed to read recovery points of block store {0}")
	public static final String READ_RECOVERY_POINTS_ERROR = "Errors.BlockStore.failed-to-read-recovery-points";

	@I18NMessage("Recovery point {0} is not in block store {1}")
	public static final String NO_SUCH_RECOVERY_POINT = "Errors.BlockStore.no-such-recovery-point";

	@I18NMessage("Failed to add recovery point {0} to block store {1}")
	public static final String ADD_RECOVERY_POINT_ERROR = "Errors.BlockStore.failed-to-add-recovery-point";

	@I18NMessage("Failed to write block {0} of recovery point {1}")
	public static final String WRITE_BLOCK_ERROR = "Errors.BlockStore.failed-to-write-block";

	@I18NMessage("Failed to read block {0} of recovery point {1}")
	public static final String READ_BLOCK_ERROR = "Errors.BlockStore.failed-to-read-block";

	@I18NMessage("Failed to start, commit or roll back a transaction in block store {0}")
	public static final String TRANSACTION_ERROR = "Errors.BlockStore.transaction-failed";

	protected final String path;

	protected final StoreConfig config;

	protected Connection connection;

	protected String storeName;

	protected int blockSize;

	protected EncryptionType encryptionType;

	private PreparedStatement readBlockSumStatement;

	private PreparedStatement insertBlockStatement;

	private PreparedStatement insertChecksumStatement;

	private PreparedStatement insertAllocatedExtentStatement;

	private PreparedStatement newestRecoveryPointStatement;

	private PreparedStatement newerRecoveryPointStatement;

	private PreparedStatement olderRecoveryPointStatement;

	private PreparedStatement insertRecoveryPointStatement;

	private PreparedStatement readRecoveryPointStatement;

	private final Map<Long, ReadWriteLock> recoveryPointLocks = new HashMap<Long, ReadWriteLock>();

	protected BlockStore(String path, StoreConfig config) {
		this.path = path;
		this.config = config;
	}

	// The SQL of the subclass's database

	protected abstract String getReadBlockSQL();

	protected abstract String getReadBlockSumSQL();

	protected abstract String getReadAllocationExtentSQL();

	protected abstract String getInsertBlockSQL();

	protected abstract String getInsertChecksumSQL();

	protected abstract String getInsertAllocatedExtentSQL();

	protected abstract String getCreateBlockTableSQL();

	protected abstract String getCreateAllocationTableSQL();

	protected abstract String getDropAllocationTableSQL();

	protected abstract String getNewestRecoveryPointSQL();

	protected abstract String getNewerRecoveryPointSQL();

	protected abstract String getOlderRecoveryPointSQL();

	protected abstract String getInsertRecoveryPointSQL();

	protected abstract String getReadRecoveryPointSQL();

	// The work of the subclass's database

	/** Makes the tables of a new store and writes its header. */
	protected abstract void createDB(String storeName, int blockSize, EncryptionType encryptionType) throws BlockStoreException;

	/** Reads the header of an existing store. */
	protected abstract void loadDB() throws BlockStoreException;

	public abstract BlockStoreInfo.HeaderStats getHeaderStats() throws BlockStoreException;

	protected abstract void updateHeaderStats(long numBlocksAdded, long blockBytesAdded) throws BlockStoreException;

	/** Closes the store and deletes its file. */
	public abstract boolean destroy() throws BlockStoreException;

	public abstract long getFreeListCount() throws BlockStoreException;

	public abstract long getPageCount() throws BlockStoreException;

	public abstract long getPageSize() throws BlockStoreException;

	public abstract void deleteRecoveryPoint(long recoveryPointID, Cipher cipher, Interruptible interrupt, DeleteProgress deleteProgress)
			throws BlockStoreException, InterruptedException;

	public abstract VacuumCursor startVacuum(int numPages) throws BlockStoreException;

	protected abstract BlockSumCursor readAllBlockSums(long recoveryPointID) throws BlockStoreException;

	@Deprecated
	protected abstract ResultSet oldReadAllBlockSums(long recoveryPointID) throws BlockStoreException;

	protected abstract AllocationExtentCursor readAllocationExtents(long recoveryPointID) throws BlockStoreException;

	// Opening and closing

	private void connect() throws BlockStoreException {
		try {
			connection = DriverManager.getConnection("jdbc:sqlite:" + path);
		} catch (SQLException e) {
			throw new BlockStoreException(e, OPEN_ERROR, path);
		}
	}

	/** Creates the store's file. */
	void create(String storeName, int blockSize, EncryptionType encryptionType) throws BlockStoreException {
		connect();
		createDB(storeName, blockSize, encryptionType);
	}

	/** Opens the store's existing file. */
	void load() throws BlockStoreException {
		connect();
		loadDB();
	}

	/** Prepares the statements that read and write recovery points. */
	protected void createStatements() throws SQLException {
		readBlockSumStatement = connection.prepareStatement(getReadBlockSumSQL());
		insertBlockStatement = connection.prepareStatement(getInsertBlockSQL());
		insertChecksumStatement = connection.prepareStatement(getInsertChecksumSQL());
		insertAllocatedExtentStatement = connection.prepareStatement(getInsertAllocatedExtentSQL());
		newestRecoveryPointStatement = connection.prepareStatement(getNewestRecoveryPointSQL());
		newerRecoveryPointStatement = connection.prepareStatement(getNewerRecoveryPointSQL());
		olderRecoveryPointStatement = connection.prepareStatement(getOlderRecoveryPointSQL());
		insertRecoveryPointStatement = connection.prepareStatement(getInsertRecoveryPointSQL());
		readRecoveryPointStatement = connection.prepareStatement(getReadRecoveryPointSQL());
	}

	public synchronized void close() throws BlockStoreException {
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException e) {
			throw new BlockStoreException(e, CLOSE_ERROR, path);
		} finally {
			connection = null;
		}
	}

	public long getFreeListBytes() throws BlockStoreException {
		return getFreeListCount() * getPageSize();
	}

	public long getPageCountBytes() throws BlockStoreException {
		return getPageCount() * getPageSize();
	}

	// Transactions

	protected synchronized void beginTransaction() throws BlockStoreException {
		try {
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new BlockStoreException(e, TRANSACTION_ERROR, path);
		}
	}

	protected synchronized void commitChanges() throws BlockStoreException {
		try {
			connection.commit();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw new BlockStoreException(e, TRANSACTION_ERROR, path);
		}
	}

	protected synchronized void rollbackChanges() throws BlockStoreException {
		try {
			connection.rollback();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw new BlockStoreException(e, TRANSACTION_ERROR, path);
		}
	}

	protected synchronized ReadWriteLock getRecoveryPointRWLock(long recoveryPointID) {
		ReadWriteLock lock = recoveryPointLocks.get(recoveryPointID);
		if (lock == null) {
			lock = new ReentrantReadWriteLock();
			recoveryPointLocks.put(recoveryPointID, lock);
		}
		return lock;
	}

	/** Takes deleted blocks off the header's counts. */
	protected void deletedBlocks(long numBlocks, long numBytes) throws BlockStoreException {
		updateHeaderStats(-numBlocks, -numBytes);
	}

	// Recovery points

	private synchronized long readRecoveryPointID(PreparedStatement statement, Long recoveryPointID) throws BlockStoreException {
		try {
			if (recoveryPointID != null) {
				statement.setLong(1, recoveryPointID);
			}
			ResultSet result = statement.executeQuery();
			try {
				if (!result.next()) {
					return -1L;
				}
				long id = result.getLong(1);
				return result.wasNull() ? -1L : id;
			} finally {
				result.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, READ_RECOVERY_POINTS_ERROR, path);
		}
	}

	/** The newest recovery point of the store, -1 when it has none. */
	public long getNewestRecoveryPointID() throws BlockStoreException {
		return readRecoveryPointID(newestRecoveryPointStatement, null);
	}

	/** The recovery point just before the given one, -1 when there is none. */
	public long getOlderRecoveryPointID(long recoveryPointID) throws BlockStoreException {
		return readRecoveryPointID(olderRecoveryPointStatement, recoveryPointID);
	}

	/** The recovery point just after the given one, -1 when there is none. */
	public long getNewerRecoveryPointID(long recoveryPointID) throws BlockStoreException {
		return readRecoveryPointID(newerRecoveryPointStatement, recoveryPointID);
	}

	/** The total block count of a recovery point, -1 when the store does not hold it. */
	private synchronized long readTotalBlockCount(long recoveryPointID) throws BlockStoreException {
		try {
			readRecoveryPointStatement.setLong(1, recoveryPointID);
			ResultSet result = readRecoveryPointStatement.executeQuery();
			try {
				return result.next() ? result.getLong(1) : -1L;
			} finally {
				result.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, READ_RECOVERY_POINTS_ERROR, path);
		}
	}

	public boolean doesRecoveryPointExist(long recoveryPointID) throws BlockStoreException {
		return readTotalBlockCount(recoveryPointID) >= 0;
	}

	public RecoveryPoint2 openRecoveryPoint(long recoveryPointID, Cipher cipher) throws BlockStoreException {
		long totalBlockCount = readTotalBlockCount(recoveryPointID);
		if (totalBlockCount < 0) {
			throw new BlockStoreException(NO_SUCH_RECOVERY_POINT, recoveryPointID, path);
		}
		return new RecoveryPoint2(this, recoveryPointID, totalBlockCount);
	}

	/**
	 * Adds a recovery point after the newest one and starts the transaction that its blocks are
	 * written in; {@link RecoveryPoint2#finish(boolean)} commits or rolls it back.
	 */
	public RecoveryPoint2 newRecoveryPoint(long totalBlockCount) throws BlockStoreException {
		long recoveryPointID = getNewestRecoveryPointID() + 1;
		beginTransaction();
		boolean added = false;
		try {
			synchronized (this) {
				insertRecoveryPointStatement.setLong(1, recoveryPointID);
				insertRecoveryPointStatement.setLong(2, totalBlockCount);
				insertRecoveryPointStatement.executeUpdate();
			}
			added = true;
		} catch (SQLException e) {
			throw new BlockStoreException(e, ADD_RECOVERY_POINT_ERROR, recoveryPointID, path);
		} finally {
			if (!added) {
				rollbackChanges();
			}
		}
		RecoveryPoint2 recoveryPoint = new RecoveryPoint2(this, recoveryPointID, totalBlockCount);
		recoveryPoint.startWriting();
		return recoveryPoint;
	}

	synchronized void writeBlock(long recoveryPointID, long blockNum, byte[] data, byte[] blockSum) throws BlockStoreException {
		try {
			insertBlockStatement.setLong(1, blockNum);
			insertBlockStatement.setLong(2, recoveryPointID);
			insertBlockStatement.setBytes(3, data);
			insertBlockStatement.executeUpdate();
			insertChecksumStatement.setLong(1, blockNum);
			insertChecksumStatement.setLong(2, recoveryPointID);
			insertChecksumStatement.setBytes(3, blockSum);
			insertChecksumStatement.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, WRITE_BLOCK_ERROR, blockNum, recoveryPointID);
		}
	}

	synchronized void writeAllocatedExtent(long recoveryPointID, long startBlock, long blockCount) throws BlockStoreException {
		try {
			insertAllocatedExtentStatement.setLong(1, recoveryPointID);
			insertAllocatedExtentStatement.setLong(2, startBlock);
			insertAllocatedExtentStatement.setLong(3, blockCount);
			insertAllocatedExtentStatement.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, WRITE_BLOCK_ERROR, startBlock, recoveryPointID);
		}
	}

	/** The sum of the newest version of a block at or before the recovery point, null if none. */
	synchronized byte[] readBlockSum(long recoveryPointID, long blockNum) throws BlockStoreException {
		try {
			readBlockSumStatement.setLong(1, blockNum);
			readBlockSumStatement.setLong(2, recoveryPointID);
			ResultSet result = readBlockSumStatement.executeQuery();
			try {
				return result.next() ? result.getBytes(1) : null;
			} finally {
				result.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, READ_BLOCK_ERROR, blockNum, recoveryPointID);
		}
	}

	/** Which blocks of the device were allocated when the recovery point was taken. */
	public static BlockBitmap readBlockBitmap(RecoveryPoint2 recoveryPoint) throws FsException, IOException {
		ExtentTree allocated = new ExtentTree(0L, recoveryPoint.getTotalBlockCount());
		try {
			AllocationExtentCursor extents = recoveryPoint.getBlockStore().readAllocationExtents(recoveryPoint.getId());
			try {
				while (extents.next()) {
					allocated.add(extents.getStartBlock(), extents.getBlockCount());
				}
			} finally {
				extents.close();
			}
		} catch (BlockStoreException e) {
			throw new IOException(e.getMessage(), e);
		}
		return new BlockBitmap(allocated);
	}
}

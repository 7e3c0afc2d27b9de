/*
 * Keeps block store data in a database reached over JDBC and holds the create, load, header and
 * delete logic that the base block store relies on. createDB or loadDB must run on an open
 * connection before anything else, because each ends by calling createStatements to prepare the
 * base class's statements from the SQL getters here. getHeaderStats and updateHeaderStats keep
 * running totals of blocks and bytes, and the page getters report database metrics for logging and
 * delete progress. deleteRecoveryPoint takes that recovery point's write lock and opens a
 * transaction. Three stages then fill a shared delete list through temporary tables, deleteBlocks
 * drains that list in batches, and the work is committed or rolled back as a whole.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.FsException;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.locks.Lock;

import javax.crypto.Cipher;

import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;

public abstract class BlockStoreDb extends BlockStore {
    /**
     * Debug logging turns on query plans, batch timings and page statistics during deletes; trace
     * logging also times each labelled statement and logs the header, page and cache values as
     * they are read.
     */
    private static Logger logger = Logger.getLogger(BlockStoreDb.class.getName());

    /**
     * Each message constant is the message argument of a BlockStoreException, and the annotation
     * holds its readable text; where the text has {0}, callers pass one extra argument, such as
     * the recovery point ID for invalidRecoveryPointIdError.
     */
    @I18NMessage("Failed to create block store")
    public static final String createStoreError = decode("");

    @I18NMessage("Failed to get page size")
    public static final String getPageSizeError = decode("");

    @I18NMessage("Failed to read block store header")
    public static final String readHeaderError = decode("");

    @I18NMessage("Failed to load block store")
    public static final String loadStoreError = decode("");

    @I18NMessage("Failed to save block store header stats")
    public static final String saveHeaderStatsError = decode("");

    @I18NMessage("Failed to read block store header stats")
    public static final String readHeaderStatsError = decode("");

    @I18NMessage("Failed to set temp table type to {0}")
    public static final String setTempTableTypeError = decode("");

    @I18NMessage("Failed to get block store page free list count")
    public static final String freeListCountError = decode("");

    @I18NMessage("Failed to get block store page count")
    public static final String pageCountError = decode("");

    @I18NMessage("Failed to get block store max page count")
    public static final String maxPageCountError = decode("");

    @I18NMessage("Failed to get block store page size")
    public static final String pageSizeError = decode("");

    @I18NMessage("Failed to create temporary table {0}")
    public static final String createTempTableError = decode("");

    @I18NMessage("Failed to insert blocks into temporary table for delete")
    public static final String insertDeleteTempError = decode("");

    @I18NMessage("Failed to find blocks that were overwritten in newer recovery points")
    public static final String overwrittenBlocksError = decode("");

    @I18NMessage("Failed to find blocks that were unallocated in newer recovery points")
    public static final String unallocatedBlocksError = decode("");

    @I18NMessage("Failed to delete blocks")
    public static final String deleteBlocksError = decode("");

    @I18NMessage("Failed to get block sizes form delete list")
    public static final String blockSizesError = decode("");

    @I18NMessage("Failed to delete temporary block table")
    public static final String dropTempTableError = decode("");

    @I18NMessage("Failed to truncate temporary block table")
    public static final String truncateTempTableError = decode("");

    @I18NMessage("Failed to explain query")
    public static final String explainQueryError = decode("");

    @I18NMessage("Cannot delete newest recovery point")
    public static final String deleteNewestError = decode("");

    @I18NMessage("Invalid recovery point ID ({0})")
    public static final String invalidRecoveryPointIdError = decode("");

    @I18NMessage("Failed to create statement for temporary table")
    public static final String tempStatementError = decode("");

    @I18NMessage("Failed to find blocks that were past the end of the newer recovery points")
    public static final String pastEndBlocksError = decode("");

    @I18NMessage("Failed to delete recovery point {0} from recovery points")
    public static final String removeRecoveryPointError = decode("");

    @I18NMessage("Failed to delete allocation extents from recovery point {0}")
    public static final String removeExtentsError = decode("");

    @I18NMessage("Failed to delete recovery point {0}")
    public static final String deleteRecoveryPointError = decode("");

    @I18NMessage("Failed to perform an incremental vacuum")
    public static final String incrementalVacuumError = decode("");

    @I18NMessage("Failed to get block sums for recovery point {0}")
    public static final String blockSumsError = decode("");

    @I18NMessage("Failed to vacuum block store")
    public static final String vacuumError = decode("");

    public static final int largeBatchSize = 1000;
    public static final String tempTableNameA = decode("");
    /**
     * Equals Integer.MAX_VALUE held as a long.
     */
    public static final long maxIntegerLong = 2147483647L;
    public static final String tempTableNameB = decode("");
    public static final String tempTableNameC = decode("");
    private static final String tempTableNameD = decode("");
    /**
     * This column name and the two after it are spliced into the delete list table definition and
     * the batch merge statement in deleteBlocks; they are concatenated rather than bound, because
     * JDBC parameters cannot stand in for identifiers.
     */
    private static final String blockNumColumn = decode("");
    private static final String rpIdColumn = decode("");
    private static final String tempTableNameE = decode("");
    private static final String tempTableNameF = decode("");
    private static final String tempTableNameG = decode("");
    private static final String rangeColumn = decode("");
    /**
     * Appended as the last token of the per-batch insert statements in deleteBlocks and
     * addBlocksInRangeAndListToDeleteList; those loops repeat until an insert reports zero rows,
     * so this value sets how much each pass handles.
     */
    private final int batchSize = 500;
    /**
     * These SQL fields are instance fields read from the static table when an object is built,
     * after class initialisation has filled strings, so the table being declared further down is
     * harmless; changing an index here changes which statement the matching getter hands out.
     */
    private final String createBlockTableSql = strings[23];
    private final String createTablesSqlA = strings[11];
    private final String createAllocationTableSql = strings[13];
    private final String dropAllocationTableSql = strings[26];
    private final String createExtentTableSql = strings[10];
    private final String createRecoveryPointTableSql = strings[20];
    private final String createStatsTableSql = strings[14];
    private final String createIndexSql = strings[22];
    private final String insertBlockSql = strings[18];
    private final String insertChecksumSql = strings[25];
    private final String insertAllocatedExtentSql = strings[9];
    private final String readBlockSql = strings[24];
    private final String readBlockSumSql = strings[19];
    private final String readAllocationExtentSql = strings[7];
    private final String newestRecoveryPointSql = strings[8];
    private final String insertRecoveryPointSql = strings[21];
    private final String readRecoveryPointSql = strings[17];
    private final String newerRecoveryPointSql = strings[12];
    private final String olderRecoveryPointSql = strings[16];
    private final String blockNumColumnSql = strings[15];
    /**
     * Set only by the four-argument constructor and read only by configCreatePragmas during
     * createDB.
     */
    private int cacheSize;
    /**
     * Its numeric value is appended to one of the create-time statements; the two-argument
     * constructor leaves it null, so createDB needs an instance built with the four-argument
     * constructor.
     */
    private VacuumMode vacuumMode;
    /**
     * Kept so destroy can delete the database file once the connection is closed.
     */
    private File file;

    /**
     * Statement text, log fragments and table name prefixes used across the class, looked up by
     * index; it holds 149 entries, so indices run from 0 to 148, and several methods share an
     * index, for example 15 for the shared delete list table name.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /** Restores a string literal of this class from its XOR-encoded form. */
    private static String decode(String encoded) {
        // XORs each character with one of five keys picked by its position modulo 5, so the key
        // sequence repeats every five characters; XOR undoes itself, so the same routine turns
        // text into its stored form and back. Interning lets equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The getters from here through getReadRecoveryPointSQL give the base class the SQL it
     * prepares in createStatements; each returns a field filled from the string table, so none of
     * them touches the database.
     */
    @Override
    protected String getReadBlockSQL() {
        return readBlockSql;
    }

    @Override
    protected String getReadBlockSumSQL() {
        return readBlockSumSql;
    }

    @Override
    protected String getReadAllocationExtentSQL() {
        return readAllocationExtentSql;
    }

    @Override
    protected String getInsertBlockSQL() {
        return this.insertBlockSql;
    }

    @Override
    protected String getInsertChecksumSQL() {
        return this.insertChecksumSql;
    }

    @Override
    protected String getInsertAllocatedExtentSQL() {
        return this.insertAllocatedExtentSql;
    }

    @Override
    protected String getCreateBlockTableSQL() {
        return this.createBlockTableSql;
    }

    @Override
    protected String getCreateAllocationTableSQL() {
        return this.createAllocationTableSql;
    }

    @Override
    protected String getDropAllocationTableSQL() {
        return this.dropAllocationTableSql;
    }

    @Override
    protected String getNewestRecoveryPointSQL() {
        return this.newestRecoveryPointSql;
    }

    @Override
    protected String getNewerRecoveryPointSQL() {
        return this.newerRecoveryPointSql;
    }

    @Override
    protected String getOlderRecoveryPointSQL() {
        return this.olderRecoveryPointSql;
    }

    @Override
    protected String getInsertRecoveryPointSQL() {
        return this.insertRecoveryPointSql;
    }

    @Override
    protected String getReadRecoveryPointSQL() {
        return this.readRecoveryPointSql;
    }

    /**
     * Passes the absolute path to the base class and keeps the File for destroy; use this form
     * when the store will be created, because createDB reads both cacheSize and the vacuum mode.
     */
    BlockStoreDb(File file, int cacheSize, BlockStoreDb.VacuumMode vmode, StoreConfig config) {
        super(file.getAbsolutePath(), config);
        this.file = file;
        this.cacheSize = cacheSize;
        this.setVacuumMode(vmode);
    }

    /**
     * Leaves cacheSize at 0 and the vacuum mode null, which fits opening an existing store through
     * loadDB, since only createDB reads those two fields.
     */
    BlockStoreDb(File file, StoreConfig config) {
        super(file.getAbsolutePath(), config);
        this.file = file;
    }

    private void setVacuumMode(BlockStoreDb.VacuumMode mode) {
        this.vacuumMode = mode;
    }

    /**
     * Runs three fixed statements that apply to both new and existing stores; createDB and loadDB
     * each call it on their own Statement before they touch any tables.
     */
    private synchronized void configPragmas(Statement statement) throws SQLException {
        statement.execute(strings[131]);
        statement.execute(strings[132]);
        statement.execute(strings[130]);
    }

    /**
     * Runs the settings that only a new store needs, appending the cache size and the vacuum
     * mode's number to two of them; for VACUUM_MODE_INCREMENTAL the number appended is 2. createDB
     * runs this before configPragmas and before any table exists.
     */
    private synchronized void configCreatePragmas(Statement statement) throws SQLException {
        statement.execute(strings[55] + this.cacheSize);
        statement.execute(strings[57]);
        statement.execute(strings[58]);
        statement.execute(strings[56] + this.vacuumMode.getNumericValue());
    }

    /**
     * Reads the first column of the single row returned as a long, which can be compared with
     * VacuumMode.getNumericValue; if no row comes back, getLong throws SQLException. Closing the
     * statement in finally also closes its result set under JDBC.
     */
    public synchronized long getVacuumModeFromSqlite() throws SQLException {
        Statement statement = this.connection.createStatement();
        try {
            ResultSet result = statement.executeQuery(strings[3]);
            result.next();
            return result.getLong(1);
        } finally {
            statement.close();
        }
    }

    /**
     * Sets storeName, blockSize and encryptionType first, because the header insert below binds
     * them. After that it applies the create-time and common settings, builds the tables, writes
     * one header row with two longs set to 0, and only then prepares the base class's statements,
     * which need the tables to exist. Any SQLException is wrapped in createStoreError.
     */
    @Override
    protected synchronized void createDB(String storeName, int blockSize, EncryptionType encryptionType) throws BlockStoreException {
        this.storeName = storeName;
        this.blockSize = blockSize;
        this.encryptionType = encryptionType;

        try {
            Statement statement = this.connection.createStatement();
            this.configCreatePragmas(statement);
            this.configPragmas(statement);
            statement.close();
            this.createTables();
            PreparedStatement insert = this.connection.prepareStatement(strings[33]);
            insert.setString(1, this.storeName);
            insert.setInt(2, this.blockSize);
            insert.setString(3, this.encryptionType.toString());
            insert.setLong(4, 0L);
            insert.setLong(5, 0L);
            insert.executeUpdate();
            insert.close();
            this.createStatements();
            // These calls are made only for their trace-level logging; their results are thrown
            // away.
            if (logger.isDebugEnabled()) {
                this.getMaxPageCount();
                this.getPageSize();
                this.getHeaderStats();
            }

        } catch (SQLException e) {
            throw new BlockStoreException(e, createStoreError);
        }
    }

    /**
     * Runs the create statements in a fixed order, with the index statement last so that the
     * tables it may refer to already exist.
     */
    private synchronized void createTables() throws SQLException {
        Statement statement = this.connection.createStatement();
        statement.execute(createStatsTableSql);
        statement.execute(createBlockTableSql);
        statement.execute(createExtentTableSql);
        statement.execute(createTablesSqlA);
        statement.execute(createRecoveryPointTableSql);
        statement.execute(createAllocationTableSql);
        statement.execute(createIndexSql);
        statement.close();
    }

    /**
     * Applies the common settings, then reads the header row written by createDB. A missing row
     * raises readHeaderError, which passes through the SQLException handler unchanged; the block
     * size and encryption type must be loaded before createStatements runs.
     */
    @Override
    protected synchronized void loadDB() throws BlockStoreException {
        try {
            Statement statement = this.connection.createStatement();

            try {
                this.configPragmas(statement);
                ResultSet result = statement.executeQuery(strings[0]);

                try {
                    if (!result.next()) {
                        throw new BlockStoreException(readHeaderError);
                    }

                    this.storeName = result.getString(1);
                    this.blockSize = result.getInt(2);
                    // valueOf parses the text that createDB stored with toString; it throws
                    // IllegalArgumentException if the stored text names no constant.
                    this.encryptionType = EncryptionType.valueOf(result.getString(3));
                    if (logger.isTraceEnabled()) {
                        this.getMaxPageCount();
                        this.getPageSize();
                        this.getPageCacheSize();
                        this.getHeaderStats();
                    }
                } finally {
                    result.close();
                }
            } finally {
                statement.close();
            }

            this.createStatements();
        } catch (SQLException e) {
            throw new BlockStoreException(e, loadStoreError);
        }
    }

    @Override
    public BlockStoreInfo.HeaderStats getHeaderStats() throws BlockStoreException {
        try {
            PreparedStatement st = this.connection.prepareStatement(strings[90]);

            BlockStoreInfo.HeaderStats headerStats;
            try {
                ResultSet result = this.executeQueryPS(st);

                try {
                    if (!result.next()) {
                        throw new BlockStoreException(readHeaderStatsError);
                    }

                    headerStats = new BlockStoreInfo.HeaderStats(result.getLong(1), result.getLong(2));
                    if (logger.isTraceEnabled()) {
                        logger.trace(strings[89] + headerStats.getBlocksInStore() + strings[82] + headerStats.getBlockBytesInStore() + "");
                    }
                } finally {
                    result.close();
                }
            } finally {
                st.close();
            }

            return headerStats;
        } catch (SQLException e) {
            throw new BlockStoreException(e, readHeaderStatsError);
        }
    }

    @Override
    protected void updateHeaderStats(long numBlocksAdded, long blockBytesAdded) throws BlockStoreException {
        BlockStoreInfo.HeaderStats currentStats = this.getHeaderStats();
        long updatedNumBlocks = currentStats.getBlocksInStore() + numBlocksAdded;
        long updatedBlockBytes = currentStats.getBlockBytesInStore() + blockBytesAdded;
        if (logger.isDebugEnabled()) {
            logger.debug(strings[80] + currentStats.getBlocksInStore() + strings[81] + updatedNumBlocks + strings[82] + currentStats.getBlockBytesInStore() + strings[81] + updatedBlockBytes + "");
        }

        try {
            PreparedStatement st = this.connection.prepareStatement(strings[79]);

            try {
                st.setLong(1, updatedNumBlocks);
                st.setLong(2, updatedBlockBytes);
                this.executeUpdatePS(st);
            } finally {
                st.close();
            }

        } catch (SQLException e) {
            throw new BlockStoreException(e, saveHeaderStatsError);
        }
    }

    @Override
    public boolean destroy() throws BlockStoreException {
        this.close();
        return this.file.delete();
    }

    /**
     * Times the query only when trace logging is on and a label is given, then logs the label, a
     * separator from the table and the elapsed milliseconds; otherwise it just runs the query.
     * Being synchronized, it runs one at a time with the other synchronized methods of this
     * object.
     */
    private synchronized ResultSet executeQueryPS(PreparedStatement statement, String traceLabel) throws SQLException {
        ResultSet result = null;
        if (logger.isTraceEnabled() && traceLabel != null) {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            result = statement.executeQuery();
            stopWatch.stop();
            StringBuilder logString = (new StringBuilder(traceLabel)).append(strings[2]);
            logString.append(stopWatch.getTime());
            logger.trace(logString.toString());
        } else {
            result = statement.executeQuery();
        }

        return result;
    }

    /**
     * Passes a null label, so the query is never timed.
     */
    private ResultSet executeQueryPS(PreparedStatement statement) throws SQLException {
        return this.executeQueryPS(statement, null);
    }

    /**
     * Same timing rule as executeQueryPS, but for statements run with execute; callers read
     * getUpdateCount afterwards to learn how many rows changed.
     */
    private synchronized void executePS(PreparedStatement statement, String traceLabel) throws SQLException {
        if (logger.isTraceEnabled() && traceLabel != null) {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            statement.execute();
            stopWatch.stop();
            StringBuilder logString = (new StringBuilder(traceLabel)).append(strings[2]);
            logString.append(stopWatch.getTime());
            logger.trace(logString.toString());
        } else {
            statement.execute();
        }

    }

    private void executePS(PreparedStatement statement) throws SQLException {
        this.executePS(statement, null);
    }

    /**
     * Same timing rule again, returning the update count from executeUpdate.
     */
    private synchronized int executeUpdatePS(PreparedStatement statement, String traceLabel) throws SQLException {
        if (logger.isTraceEnabled() && traceLabel != null) {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            int result = statement.executeUpdate();
            stopWatch.stop();
            StringBuilder logString = (new StringBuilder(traceLabel)).append(strings[2]);
            logString.append(stopWatch.getTime());
            logger.trace(logString.toString());
            return result;
        } else {
            return statement.executeUpdate();
        }
    }

    private int executeUpdatePS(PreparedStatement statement) throws SQLException {
        return this.executeUpdatePS(statement, null);
    }

    /**
     * Runs one statement from the table; on failure the exception carries a table string as the
     * {0} argument of setTempTableTypeError.
     */
    private synchronized void setTempTableTypeMemory() throws BlockStoreException {
        try {
            Statement statement = this.connection.createStatement();

            try {
                statement.execute(strings[142]);
            } finally {
                statement.close();
            }

        } catch (SQLException e) {
            throw new BlockStoreException(e, setTempTableTypeError, strings[143]);
        }
    }

    /**
     * deleteRecoveryPoint calls this before beginTransaction, so the setting is in place before
     * any temporary table of the delete is created; on failure the {0} argument is a table string.
     */
    private synchronized void setTempTableTypeFile() throws BlockStoreException {
        try {
            Statement statement = this.connection.createStatement();

            try {
                statement.execute(strings[65]);
            } finally {
                statement.close();
            }

        } catch (SQLException e) {
            throw new BlockStoreException(e, setTempTableTypeError, strings[66]);
        }
    }

    @Override
    public synchronized long getFreeListCount() throws BlockStoreException {
        long result = 0L;

        try {
            Statement statement = this.connection.createStatement();
            ResultSet rs = statement.executeQuery(strings[1]);

            try {
                rs.next();
                result = rs.getLong(1);
                return result;
            } finally {
                rs.close();
                statement.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(e, freeListCountError);
        }
    }

    @Override
    public synchronized long getPageCount() throws BlockStoreException {
        long result = 0L;

        try {
            Statement statement = this.connection.createStatement();
            ResultSet rs = statement.executeQuery(strings[101]);

            try {
                rs.next();
                result = rs.getLong(1);
                return result;
            } finally {
                rs.close();
                statement.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(e, pageCountError);
        }
    }

    /**
     * Reads one long and logs it at trace level; createDB and loadDB call it only when logging is
     * verbose.
     */
    public synchronized long getMaxPageCount() throws BlockStoreException {
        long result = 0L;

        try {
            Statement statement = this.connection.createStatement();
            ResultSet rs = statement.executeQuery(strings[140]);

            try {
                rs.next();
                result = rs.getLong(1);
            } finally {
                rs.close();
                statement.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(e, maxPageCountError);
        }

        if (logger.isTraceEnabled()) {
            logger.trace(strings[141] + result);
        }

        return result;
    }

    /**
     * Reads one long and logs it at trace level; its SQL error is reported with pageSizeError.
     */
    public synchronized long getPageCacheSize() throws BlockStoreException {
        long result = 0L;

        try {
            Statement statement = this.connection.createStatement();
            ResultSet rs = statement.executeQuery(strings[129]);

            try {
                rs.next();
                result = rs.getLong(1);
            } finally {
                rs.close();
                statement.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(e, pageSizeError);
        }

        if (logger.isTraceEnabled()) {
            logger.trace(strings[128] + result);
        }

        return result;
    }

    @Override
    public synchronized long getPageSize() throws BlockStoreException {
        long result = 0L;

        try {
            Statement statement = this.connection.createStatement();
            ResultSet rs = statement.executeQuery(strings[145]);

            try {
                rs.next();
                result = rs.getLong(1);
            } finally {
                rs.close();
                statement.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(e, pageSizeError);
        }

        if (logger.isTraceEnabled()) {
            logger.trace(strings[144] + result);
        }

        return result;
    }

    /**
     * Creates a three-column table of block number, recovery point ID and range, with a further
     * clause on the first two columns, plus an index named by appending a suffix to the table
     * name. deleteRecoveryPoint uses it for the shared delete list and deleteBlocks for its
     * per-batch table; the name is concatenated because identifiers cannot be bound.
     */
    private synchronized void createDeleteListTempTable(String tableName) throws BlockStoreException {
        try {
            String tempIndexName = tableName + strings[100];
            String sql = strings[97] + tableName + "" + strings[95] + blockNumColumn + strings[91] + rpIdColumn + strings[91] + rangeColumn + strings[91] + strings[99] + blockNumColumn + strings[98] + rpIdColumn + strings[94] + "";
            PreparedStatement createStmt = this.connection.prepareStatement(sql);

            try {
                createStmt.executeUpdate();
                sql = strings[92] + tempIndexName + strings[96] + tableName + strings[93];
                PreparedStatement indexStmt = this.connection.prepareStatement(sql);
                try {
                    indexStmt.executeUpdate();
                } finally {
                    indexStmt.close();
                }
            } finally {
                createStmt.close();
            }

        } catch (SQLException e) {
            throw new BlockStoreException(e, createTempTableError, strings[15]);
        }
    }

    /**
     * Creates a table of fixed shape under the given name; used for the unallocated block table,
     * the overwritten block table and the per-batch table of addBlocksToDeleteList.
     */
    private synchronized void createBlockNumTempTable(String tableName) throws BlockStoreException {
        try {
            String sql = strings[97] + tableName + strings[146] + strings[147];
            PreparedStatement createStmt = this.connection.prepareStatement(sql);

            try {
                createStmt.executeUpdate();
            } finally {
                createStmt.close();
            }

        } catch (SQLException e) {
            throw new BlockStoreException(e, createTempTableError, tableName);
        }
    }

    /**
     * Binds the block number to parameter 1 of a statement prepared once by the caller and runs
     * it, so the caller's scan makes one round trip for each block it finds.
     */
    private synchronized void insertUnAllocatedBlockInTempTable(PreparedStatement statement, long blockNum) throws BlockStoreException {
        try {
            statement.setLong(1, blockNum);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new BlockStoreException(e, insertDeleteTempError);
        }
    }

    /**
     * Every temporary table made during a delete is dropped through here in a finally block, which
     * lets the next step create a table under the same name.
     */
    private synchronized void dropTempTable(String tableName) throws BlockStoreException {
        try {
            PreparedStatement dropStatement = this.connection.prepareStatement(strings[6] + tableName);
            try {
                dropStatement.executeUpdate();
            } finally {
                dropStatement.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(e, dropTempTableError);
        }
    }

    /**
     * Empties the named table between batch passes through the labelled, trace-timed update
     * helper; the statement text begins with the same table string that updateListRemainingSQL
     * starts with.
     */
    private void truncateTempTable(String tableName) throws BlockStoreException {
        try {
            PreparedStatement stmt = this.connection.prepareStatement(strings[64] + tableName);
            try {
                this.executeUpdatePS(stmt, strings[63]);
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(e, truncateTempTableError);
        }
    }

    /**
     * Prefixes the statement with the keyword and a space, runs it, and joins the columns of each
     * row; before every row except the first it inserts the value of the system property named by
     * a table string, so the rows come out one per line. An SQLException becomes
     * explainQueryError.
     */
    private synchronized String doExplainQuery(String keyword, String sql) throws BlockStoreException {
        try {
            StringBuilder query = new StringBuilder(keyword);
            query.append(" ").append(sql);
            PreparedStatement stmt = this.connection.prepareStatement(query.toString());
            ResultSet result = stmt.executeQuery();
            int numColumns = result.getMetaData().getColumnCount();
            String newLine = System.getProperty(strings[54]);
            StringBuilder resultString = new StringBuilder();

            while (result.next()) {
                if (!result.isFirst()) {
                    resultString.append(newLine);
                }

                for (int columnNum = 1; columnNum <= numColumns; ++columnNum) {
                    if (columnNum != 1) {
                        resultString.append("");
                    }

                    resultString.append(result.getString(columnNum));
                }
            }

            result.close();
            return resultString.toString();
        } catch (SQLException e) {
            throw new BlockStoreException(e, explainQueryError);
        }
    }

    /**
     * Uses one keyword from the table; printExplainQueryDebug logs its output.
     */
    private String explainQueryPlan(String sql) throws BlockStoreException {
        return this.doExplainQuery(strings[61], sql);
    }

    /**
     * Uses a second keyword from the table; printExplainQueryDebug calls it but does not log its
     * output.
     */
    private String explainQuery(String sql) throws BlockStoreException {
        return this.doExplainQuery(strings[148], sql);
    }

    /**
     * Every caller checks that debug logging is on first, so the extra query work only happens
     * when the plans will be written; it logs the statement text framed by two table strings, then
     * the plan.
     */
    private void printExplainQueryDebug(String sql) throws BlockStoreException {
        String queryPlan = this.explainQueryPlan(sql);
        this.explainQuery(sql);
        logger.debug(strings[4] + sql + strings[5]);
        logger.debug(queryPlan);
        logger.debug("");
    }

    /**
     * Drains the shared delete list in batches into a per-recovery-point table named with a prefix
     * and the ID, preparing five statements once and reusing them. Each pass runs the merge
     * insert, and a zero update count ends the loop; otherwise it reads one long as the batch's
     * bytes, then runs the delete, clear and list-update statements in that order and empties the
     * batch table. The totals go to the deletedBlocks hook, and the row count is returned.
     */
    private long deleteBlocks(long recoveryPointID, Interruptible interrupt, DeleteProgress deleteProgress) throws BlockStoreException, InterruptedException {
        if (interrupt != null) {
            interrupt.checkInterrupt();
        }

        if (deleteProgress != null) {
            deleteProgress.startedDeleting();
        }

        // Same name the stage helpers give their batch table; it works because
        // addBlocksToDeleteList drops that table in its finally before this method creates a table
        // of a different shape under the name.
        String deleteListTableName = strings[77] + recoveryPointID;
        PreparedStatement updateSumStatement = null;
        PreparedStatement mergeInsertStatement = null;
        PreparedStatement deleteStatement = null;
        PreparedStatement deleteListUpdateStatement = null;
        PreparedStatement deleteListClearStatement = null;
        StopWatch stopWatch = null;
        if (logger.isDebugEnabled()) {
            stopWatch = new StopWatch();
        }

        long totalBytesDeleted = 0L;
        long totalRowsDeleted = 0L;

        try {
            this.createDeleteListTempTable(deleteListTableName);

            try {
                String updateSumSql = strings[121] + deleteListTableName;
                if (logger.isDebugEnabled()) {
                    this.printExplainQueryDebug(updateSumSql);
                }

                updateSumStatement = this.connection.prepareStatement(updateSumSql);
                // Built from the batch table, the shared list name, the three column names and
                // batchSize, so each pass moves at most one batch from the shared list into the
                // batch table.
                String mergeInsertSQL = strings[32] + deleteListTableName + strings[119] + strings[15] + strings[102] + strings[98] + strings[15] + "" + blockNumColumn + strings[98] + strings[15] + "" + rpIdColumn + strings[98] + strings[15] + "" + rangeColumn + strings[76] + strings[15] + strings[110] + strings[123] + strings[118] + strings[71] + batchSize;
                if (logger.isDebugEnabled()) {
                    this.printExplainQueryDebug(mergeInsertSQL);
                }

                mergeInsertStatement = this.connection.prepareStatement(mergeInsertSQL);
                String deleteListUpdateSql = strings[120] + deleteListTableName + "";
                if (logger.isDebugEnabled()) {
                    this.printExplainQueryDebug(deleteListUpdateSql);
                }

                deleteListUpdateStatement = this.connection.prepareStatement(deleteListUpdateSql);
                String deleteSql = strings[116] + deleteListTableName + "";
                if (logger.isDebugEnabled()) {
                    this.printExplainQueryDebug(deleteSql);
                }

                deleteStatement = this.connection.prepareStatement(deleteSql);
                // Names the batch table three times, so this step is driven by what the current
                // pass moved.
                String deleteListClearSql = strings[115] + deleteListTableName + strings[114] + strings[124] + deleteListTableName + strings[113] + strings[125] + deleteListTableName + strings[103] + "";
                if (logger.isDebugEnabled()) {
                    this.printExplainQueryDebug(deleteListClearSql);
                }

                deleteListClearStatement = this.connection.prepareStatement(deleteListClearSql);
                if (stopWatch != null) {
                    stopWatch.start();
                }

                long counter = 0L;

                while (true) {
                    if (interrupt != null) {
                        interrupt.checkInterrupt();
                    }

                    ++counter;
                    this.executePS(mergeInsertStatement, strings[104]);
                    // The count reported as deleted is the number of rows the merge insert moved,
                    // not the delete statement's own count. If the merge reports 500, 500, 200 and
                    // then 0, the loop runs four passes, totalRowsDeleted ends at 1200 and the
                    // average time is divided by 4.
                    long rowsDeleted = mergeInsertStatement.getUpdateCount();
                    if (rowsDeleted == 0L) {
                        if (stopWatch != null) {
                            stopWatch.stop();
                        }

                        if (logger.isDebugEnabled() && stopWatch != null && counter != 0L) {
                            logger.debug(strings[105] + stopWatch.getTime() / counter);
                        }
                        break;
                    }

                    totalRowsDeleted += rowsDeleted;
                    // The byte sum is read before the delete statement runs in the same pass; keep
                    // that order when reworking the loop.
                    ResultSet updateSumResult = this.executeQueryPS(updateSumStatement, strings[112]);

                    long batchBytesDeleted;
                    try {
                        updateSumResult.next();
                        batchBytesDeleted = updateSumResult.getLong(1);
                    } finally {
                        if (updateSumResult != null) {
                            updateSumResult.close();
                        }
                    }

                    totalBytesDeleted += batchBytesDeleted;
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[122] + batchBytesDeleted);
                    }

                    this.executeUpdatePS(deleteStatement, strings[117]);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[107] + rowsDeleted);
                    }

                    this.executeUpdatePS(deleteListClearStatement, strings[111]);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[106] + deleteListClearStatement.getUpdateCount());
                    }

                    // Progress gets each batch's rows and bytes as soon as the batch is cleared,
                    // before the list update and truncation.
                    if (deleteProgress != null) {
                        deleteProgress.deletedBlocks(rowsDeleted, batchBytesDeleted);
                    }

                    this.executeUpdatePS(deleteListUpdateStatement, strings[108]);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[109] + deleteListUpdateStatement.getUpdateCount());
                    }

                    this.truncateTempTable(deleteListTableName);
                }
            } finally {
                // Dropped before the statements are closed, so the name is free again whether the
                // loop ended normally or by exception.
                this.dropTempTable(deleteListTableName);
                if (mergeInsertStatement != null) {
                    mergeInsertStatement.close();
                }

                if (updateSumStatement != null) {
                    updateSumStatement.close();
                }

                if (deleteListUpdateStatement != null) {
                    deleteListUpdateStatement.close();
                }

                if (deleteStatement != null) {
                    deleteStatement.close();
                }

                if (deleteListClearStatement != null) {
                    deleteListClearStatement.close();
                }

            }

        } catch (SQLException e) {
            throw new BlockStoreException(e, deleteBlocksError);
        }

        // Only reached after every pass succeeded; an exception skips this hook and leaves the
        // transaction to be rolled back by deleteRecoveryPoint.
        this.deletedBlocks(totalRowsDeleted, totalBytesDeleted);
        return totalRowsDeleted;
    }

    /**
     * Generic batch loop that feeds the shared delete list. Each pass optionally fills the batch
     * table with the first statement, runs the main insert, reports its count to progress and adds
     * it to the sum. A zero count returns the sum; otherwise the optional update statement runs
     * and the batch table is emptied. The batch table is created here when a name is given and
     * dropped in finally, whatever the outcome.
     */
    private long addBlocksToDeleteList(String tempBlockTableName, String insertBlocksParamSQL, String insertBlocksSQL, String updateBlocksListSQL, Interruptible interrupt, DeleteProgress deleteProgress) throws SQLException, BlockStoreException, InterruptedException {
        if (interrupt != null) {
            interrupt.checkInterrupt();
        }

        PreparedStatement insertBlocksParamStatement = null;
        PreparedStatement insertBlocksStatement = null;
        PreparedStatement updateBlocksListStatement = null;
        StopWatch stopWatch = null;
        if (logger.isDebugEnabled()) {
            stopWatch = new StopWatch();
        }

        long counter = 0L;
        long sumBlocksAdded = 0L;
        if (tempBlockTableName != null) {
            this.createBlockNumTempTable(tempBlockTableName);
        }

        try {
            if (logger.isDebugEnabled()) {
                this.printExplainQueryDebug(insertBlocksSQL);
            }

            insertBlocksStatement = this.connection.prepareStatement(insertBlocksSQL);
            if (insertBlocksParamSQL != null) {
                if (logger.isDebugEnabled()) {
                    this.printExplainQueryDebug(insertBlocksParamSQL);
                }

                insertBlocksParamStatement = this.connection.prepareStatement(insertBlocksParamSQL);
            }

            if (updateBlocksListSQL != null) {
                if (logger.isDebugEnabled()) {
                    this.printExplainQueryDebug(updateBlocksListSQL);
                }

                updateBlocksListStatement = this.connection.prepareStatement(updateBlocksListSQL);
            }

            if (stopWatch != null) {
                stopWatch.start();
            }

            while (true) {
                if (interrupt != null) {
                    interrupt.checkInterrupt();
                }

                ++counter;
                long rowsRemaining;
                if (insertBlocksParamStatement != null) {
                    this.executePS(insertBlocksParamStatement, strings[138]);
                }

                this.executePS(insertBlocksStatement, strings[104]);
                // The loop ends at the first pass whose main insert adds no rows, so the final
                // pass contributes 0 to the sum and to the progress report.
                rowsRemaining = insertBlocksStatement.getUpdateCount();
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[137] + rowsRemaining);
                }

                if (deleteProgress != null) {
                    deleteProgress.calculatedBlocks(rowsRemaining);
                }

                sumBlocksAdded += rowsRemaining;
                if (rowsRemaining == 0L) {
                    if (stopWatch != null) {
                        stopWatch.stop();
                    }

                    if (logger.isDebugEnabled() && stopWatch != null && counter != 0L) {
                        logger.debug(strings[139] + stopWatch.getTime() / counter);
                    }
                    return sumBlocksAdded;
                }

                if (updateBlocksListStatement != null) {
                    this.executeUpdatePS(updateBlocksListStatement, strings[108]);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[109] + updateBlocksListStatement.getUpdateCount());
                    }
                }

                if (tempBlockTableName != null) {
                    this.truncateTempTable(tempBlockTableName);
                }
            }
        } finally {
            if (tempBlockTableName != null) {
                this.dropTempTable(tempBlockTableName);
            }

            if (insertBlocksParamStatement != null) {
                insertBlocksParamStatement.close();
            }

            if (insertBlocksStatement != null) {
                insertBlocksStatement.close();
            }

            if (updateBlocksListStatement != null) {
                updateBlocksListStatement.close();
            }

        }
    }

    /**
     * Wires the generic loop for stages 1 and 3. The batch-filling statement takes up to batchSize
     * block numbers from the given block table, the main insert adds list rows using the older and
     * newer recovery point IDs, and the update statement is aimed at the block table and names the
     * batch table. For ID 7 with neighbours 6 and 8, the batch table name ends in 7 and the digits
     * 6 and 8 are spliced into the insert.
     */
    private long addBlocksInRangeAndListToDeleteList(long recoveryPointID, long olderRecoveryPointID, long newerRecoveryPointID, String deletedBlockNumTempTable, Interruptible interrupt, DeleteProgress deleteProgress) throws SQLException, BlockStoreException, InterruptedException {
        String deleteListTableName = strings[77] + recoveryPointID;
        String insertRemainingParamSQL = strings[74] + olderRecoveryPointID + strings[75] + newerRecoveryPointID + strings[70] + strings[69] + deleteListTableName + strings[68] + "";
        String insertBlocksParamSQL = strings[32] + deleteListTableName + strings[67] + strings[76] + deletedBlockNumTempTable + strings[68] + strings[71] + batchSize;
        String updateListRemainingSQL = strings[64] + deletedBlockNumTempTable + strings[73] + strings[72] + deleteListTableName + "";
        return this.addBlocksToDeleteList(deleteListTableName, insertBlocksParamSQL, insertRemainingParamSQL, updateListRemainingSQL, interrupt, deleteProgress);
    }

    /**
     * Scans both allocation bitmaps up to the smaller of the two block counts and inserts each
     * position that is allocated here but not in the newer recovery point, returning how many it
     * inserted; blocks beyond the newer point's count are left to stage 2. Bitmap read failures
     * become deleteRecoveryPointError carrying the ID.
     */
    private long buildUnAllocatedBlocksTempTable(long recoveryPointID, RecoveryPoint2 recoveryPoint, RecoveryPoint2 newerRecoveryPoint, String unAllocatedBlocksTableName, Interruptible interrupt) throws BlockStoreException, InterruptedException {
        if (interrupt != null) {
            interrupt.checkInterrupt();
        }

        StopWatch stopWatch = null;
        StopWatch insertStopWatch = null;
        long unallocatedCount = 0L;

        try {
            BlockBitmap bitmap = BlockStore.readBlockBitmap(recoveryPoint);
            BlockBitmap newerBitmap = BlockStore.readBlockBitmap(newerRecoveryPoint);
            long position = 0L;
            long totalBlocks = Math.min(recoveryPoint.getTotalBlockCount(), newerRecoveryPoint.getTotalBlockCount());
            if (logger.isDebugEnabled()) {
                // Each stopwatch is started and suspended at once, so resume and suspend later add
                // up scan time and insert time separately.
                stopWatch = new StopWatch();
                insertStopWatch = new StopWatch();
                stopWatch.start();
                stopWatch.suspend();
                insertStopWatch.start();
                insertStopWatch.suspend();
            }

            PreparedStatement statement;
            try {
                statement = this.connection.prepareStatement(strings[32] + unAllocatedBlocksTableName + strings[88]);
            } catch (SQLException e) {
                throw new BlockStoreException(e, tempStatementError);
            }

            if (logger.isDebugEnabled()) {
                logger.debug(strings[85]);
            }

            while (position < totalBlocks) {
                if (interrupt != null) {
                    interrupt.checkInterrupt();
                }

                // The null check covers logging being switched on after the stopwatches were left
                // unmade.
                if (logger.isDebugEnabled() && stopWatch != null) {
                    stopWatch.resume();
                }

                // Advance to the next block allocated here but no longer allocated in the newer recovery point.
                while (position < totalBlocks && (!bitmap.isAllocated(position) || newerBitmap.isAllocated(position))) {
                    while (position < totalBlocks && !bitmap.isAllocated(position)) {
                        ++position;
                    }

                    while (position < totalBlocks && newerBitmap.isAllocated(position)) {
                        ++position;
                    }
                }

                if (logger.isDebugEnabled() && stopWatch != null) {
                    stopWatch.suspend();
                }

                if (position >= totalBlocks) {
                    break;
                }

                if (logger.isDebugEnabled() && insertStopWatch != null) {
                    insertStopWatch.resume();
                }

                this.insertUnAllocatedBlockInTempTable(statement, position);
                if (logger.isDebugEnabled() && insertStopWatch != null) {
                    insertStopWatch.suspend();
                }

                ++position;
                ++unallocatedCount;
            }

            if (logger.isDebugEnabled() && stopWatch != null && insertStopWatch != null) {
                logger.debug(strings[84]);
                logger.debug(strings[83] + stopWatch.getTime());
                logger.debug(strings[87] + insertStopWatch.getTime());
                logger.debug(strings[86] + unallocatedCount);
            }

            return unallocatedCount;
        } catch (FsException e) {
            throw new BlockStoreException(e, deleteRecoveryPointError, recoveryPointID);
        } catch (IOException e) {
            throw new BlockStoreException(e, deleteRecoveryPointError, recoveryPointID);
        }
    }

    /**
     * Stage 1 covers blocks the newer recovery point no longer allocates: it builds their table
     * from the bitmaps, feeds the list only when that count is above zero, and drops the table in
     * finally. SQL failures while feeding become unallocatedBlocksError.
     */
    private long deleteRecoveryPointStage1(long recoveryPointID, long olderRecoveryPointID, long newerRecoveryPointID, RecoveryPoint2 recoveryPoint, RecoveryPoint2 newerRecoveryPoint, Interruptible interrupt, DeleteProgress deleteProgress) throws BlockStoreException, InterruptedException {
        long blocksAdded = 0L;
        if (interrupt != null) {
            interrupt.checkInterrupt();
        }

        if (deleteProgress != null) {
            deleteProgress.startedCalculatingUnallocated();
        }

        String unAllocatedBlocksTable = strings[60] + recoveryPointID;
        this.createBlockNumTempTable(unAllocatedBlocksTable);

        try {
            long unallocatedCount = this.buildUnAllocatedBlocksTempTable(recoveryPointID, recoveryPoint, newerRecoveryPoint, unAllocatedBlocksTable, interrupt);
            if (unallocatedCount > 0L) {
                try {
                    blocksAdded = this.addBlocksInRangeAndListToDeleteList(recoveryPointID, olderRecoveryPointID, newerRecoveryPointID, unAllocatedBlocksTable, interrupt, deleteProgress);
                } catch (SQLException e) {
                    throw new BlockStoreException(e, unallocatedBlocksError);
                }
            }
        } finally {
            this.dropTempTable(unAllocatedBlocksTable);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[59]);
        }

        return blocksAdded;
    }

    /**
     * Stage 2 covers the newer point being smaller. Only when its block count is lower, for
     * example 800 against 1000, is one statement run with both neighbour IDs and 800 spliced in;
     * it is not batched. Its update count is returned and reported once to progress; otherwise 0
     * is returned, though progress still hears the stage start.
     */
    private long deleteRecoveryPointStage2(long recoveryPointID, long olderRecoveryPointID, long newerRecoveryPointID, long oldTotalBlockCount, long newTotalBlockCount, Interruptible interrupt, DeleteProgress deleteProgress) throws BlockStoreException, InterruptedException {
        long blocksAdded = 0L;
        if (interrupt != null) {
            interrupt.checkInterrupt();
        }

        if (deleteProgress != null) {
            deleteProgress.startedCalculatingResized();
        }

        if (newTotalBlockCount < oldTotalBlockCount) {
            String insertRemainingParamSQL = strings[74] + olderRecoveryPointID + strings[75] + newerRecoveryPointID + strings[135] + newTotalBlockCount;

            try {
                PreparedStatement insertRemainingSQLStatement = null;

                try {
                    if (logger.isDebugEnabled()) {
                        this.printExplainQueryDebug(insertRemainingParamSQL);
                    }

                    insertRemainingSQLStatement = this.connection.prepareStatement(insertRemainingParamSQL);
                    this.executePS(insertRemainingSQLStatement, strings[136]);
                    blocksAdded = insertRemainingSQLStatement.getUpdateCount();
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[134] + blocksAdded);
                    }

                    if (deleteProgress != null) {
                        deleteProgress.calculatedBlocks(blocksAdded);
                    }
                } finally {
                    if (insertRemainingSQLStatement != null) {
                        insertRemainingSQLStatement.close();
                    }

                }

                if (logger.isDebugEnabled()) {
                    logger.debug(strings[133]);
                }
            } catch (SQLException e) {
                throw new BlockStoreException(e, pastEndBlocksError);
            }
        }

        return blocksAdded;
    }

    /**
     * Stage 3 covers blocks written again in the newer point: one statement naming the newer ID
     * fills the overlap table, whose count is only logged, and then the batch loop feeds the
     * shared list. The overlap table is dropped in finally, and SQL failures become
     * overwrittenBlocksError.
     */
    private long deleteRecoveryPointStage3(long recoveryPointID, long olderRecoveryPointID, long newerRecoveryPointID, Interruptible interrupt, DeleteProgress deleteProgress) throws BlockStoreException, InterruptedException {
        if (interrupt != null) {
            interrupt.checkInterrupt();
        }

        if (deleteProgress != null) {
            deleteProgress.startedCalculatingOverwritten();
        }

        long blocksAdded = 0L;
        String overlapTempTableName = strings[27] + recoveryPointID;
        long overlapCount = 0L;

        try {
            this.createBlockNumTempTable(overlapTempTableName);
            String insertOverlappingSQL = strings[32] + overlapTempTableName + strings[28] + newerRecoveryPointID;
            if (logger.isDebugEnabled()) {
                this.printExplainQueryDebug(insertOverlappingSQL);
            }

            PreparedStatement insertOverlappingStatement = this.connection.prepareStatement(insertOverlappingSQL);
            this.executePS(insertOverlappingStatement, strings[29]);
            overlapCount = insertOverlappingStatement.getUpdateCount();
            if (logger.isDebugEnabled()) {
                logger.debug(strings[30] + overlapCount + strings[31]);
            }

            insertOverlappingStatement.close();
            blocksAdded = this.addBlocksInRangeAndListToDeleteList(recoveryPointID, olderRecoveryPointID, newerRecoveryPointID, overlapTempTableName, interrupt, deleteProgress);
            return blocksAdded;
        } catch (SQLException e) {
            throw new BlockStoreException(e, overwrittenBlocksError);
        } finally {
            this.dropTempTable(overlapTempTableName);
        }
    }

    /**
     * Binds the ID to a single parameter; deleteRecoveryPoint calls it only after the blocks are
     * deleted and inside the same transaction, so a later failure rolls it back.
     */
    private synchronized void removeRecoveryPointFromRPS(long recoveryPointID) throws BlockStoreException {
        try {
            PreparedStatement removeRecoveryPointStatement = this.connection.prepareStatement(strings[78]);
            try {
                removeRecoveryPointStatement.setLong(1, recoveryPointID);
                removeRecoveryPointStatement.executeUpdate();
            } finally {
                removeRecoveryPointStatement.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(e, removeRecoveryPointError, recoveryPointID);
        }
    }

    /**
     * Binds the ID to a single parameter in the same way and runs right after the recovery point
     * row is removed.
     */
    private synchronized void removeAllocationExtents(long recoveryPointID) throws BlockStoreException {
        try {
            PreparedStatement removeAllocationExtentStatement = this.connection.prepareStatement(strings[62]);
            try {
                removeAllocationExtentStatement.setLong(1, recoveryPointID);
                removeAllocationExtentStatement.executeUpdate();
            } finally {
                removeAllocationExtentStatement.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(e, removeExtentsError, recoveryPointID);
        }
    }

    @Override
    public void deleteRecoveryPoint(long recoveryPointID, Cipher cipher, Interruptible interrupt, DeleteProgress deleteProgress) throws BlockStoreException, InterruptedException {
        if (recoveryPointID < 0L) {
            throw new IllegalArgumentException(strings[49]);
        } else {
            if (interrupt != null) {
                interrupt.checkInterrupt();
            }

            long totalBlocksAdded = 0L;
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            if (logger.isDebugEnabled()) {
                logger.debug(strings[35] + this.getPageCount() + strings[50] + this.getPageCacheSize() + strings[45] + this.getPageSize() + strings[43] + this.getFreeListCount() + "");
            }

            Lock lock = this.getRecoveryPointRWLock(recoveryPointID).writeLock();
            lock.lock();

            try {
                this.setTempTableTypeFile();
                this.beginTransaction();
                boolean transactionComplete = false;
                if (deleteProgress != null) {
                    deleteProgress.startedMerge();
                    // Both free page values start at the current count; the finally block below
                    // replaces the after value once the transaction ends.
                    deleteProgress.setFreePagesBefore(this.getFreeListCount());
                    deleteProgress.setFreePagesAfter(this.getFreeListCount());
                }

                try {
                    long newestRPID = this.getNewestRecoveryPointID();
                    // With newest ID 12, ID 12 raises deleteNewestError, ID 15 raises
                    // invalidRecoveryPointIdError, and ID 5 goes on; a negative newest ID is also
                    // rejected. The newest point has no newer recovery point for the stages to
                    // compare against.
                    if (recoveryPointID == newestRPID) {
                        throw new BlockStoreException(deleteNewestError);
                    }

                    if (recoveryPointID > newestRPID || newestRPID < 0L) {
                        throw new BlockStoreException(invalidRecoveryPointIdError, recoveryPointID);
                    }

                    long olderRecoveryPointID = this.getOlderRecoveryPointID(recoveryPointID);
                    long newerRecoveryPointID = this.getNewerRecoveryPointID(recoveryPointID);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[41] + recoveryPointID + strings[51] + olderRecoveryPointID + strings[47] + newerRecoveryPointID + "");
                    }

                    // The shared delete list has the fixed name that the stage and batch SQL refer
                    // to, so it must exist before stage 1 and stay until deleteBlocks has drained
                    // it.
                    this.createDeleteListTempTable(strings[15]);

                    long deleted;
                    try {
                        long oldTotalBlockCount = 0L;
                        long newTotalBlockCount = 0L;
                        RecoveryPoint2 recoveryPoint = this.openRecoveryPoint(recoveryPointID, cipher);

                        try {
                            RecoveryPoint2 newerRecoveryPoint = this.openRecoveryPoint(newerRecoveryPointID, cipher);

                            try {
                                oldTotalBlockCount = recoveryPoint.getTotalBlockCount();
                                newTotalBlockCount = newerRecoveryPoint.getTotalBlockCount();
                                // Stage 1 runs while both recovery points are open because it
                                // reads their bitmaps; stage 2 needs only the two block counts
                                // captured here, so it runs after they are closed.
                                totalBlocksAdded += this.deleteRecoveryPointStage1(recoveryPointID, olderRecoveryPointID, newerRecoveryPointID, recoveryPoint, newerRecoveryPoint, interrupt, deleteProgress);
                            } finally {
                                if (newerRecoveryPoint != null) {
                                    newerRecoveryPoint.close();
                                }
                            }
                        } finally {
                            if (recoveryPoint != null) {
                                recoveryPoint.close();
                            }
                        }

                        totalBlocksAdded += this.deleteRecoveryPointStage2(recoveryPointID, olderRecoveryPointID, newerRecoveryPointID, oldTotalBlockCount, newTotalBlockCount, interrupt, deleteProgress);
                        totalBlocksAdded += this.deleteRecoveryPointStage3(recoveryPointID, olderRecoveryPointID, newerRecoveryPointID, interrupt, deleteProgress);
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[37] + totalBlocksAdded);
                        }

                        deleted = this.deleteBlocks(recoveryPointID, interrupt, deleteProgress);
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[44] + deleted);
                        }
                    } finally {
                        this.dropTempTable(strings[15]);
                    }

                    this.removeRecoveryPointFromRPS(recoveryPointID);
                    this.removeAllocationExtents(recoveryPointID);
                    stopWatch.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[46] + recoveryPointID + strings[42] + stopWatch.getTime() / 1000L + strings[39] + strings[52] + deleted + strings[40]);
                        logger.debug(strings[35] + this.getPageCount() + strings[45] + this.getPageSize() + strings[43] + this.getFreeListCount() + "");
                    }

                    // Set only after the rows and extents are removed; every earlier exit leaves
                    // it false and takes the rollback branch.
                    transactionComplete = true;
                } finally {
                    if (transactionComplete) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[53]);
                        }

                        this.commitChanges();
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[38]);
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[36]);
                        }

                        this.rollbackChanges();
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[48]);
                        }
                    }

                    // Progress learns whether the merge was committed, then gets the free page
                    // count after commit or rollback.
                    if (deleteProgress != null) {
                        deleteProgress.finishedMerge(transactionComplete);
                        deleteProgress.setFreePagesAfter(this.getFreeListCount());
                    }

                }

            } finally {
                // Released last, after commit or rollback, so no reader of this recovery point
                // sees the store halfway through the change.
                lock.unlock();
            }
        }
    }

    @Override
    public VacuumCursor startVacuum(int numPages) throws BlockStoreException {
        if (numPages <= 0) {
            throw new IllegalArgumentException(strings[126]);
        } else {
            try {
                final Statement st = this.connection.createStatement();
                final ResultSet result = st.executeQuery("" + numPages + "");
                return new VacuumCursor() {
                    @Override
                    public boolean continueVacuum() throws BlockStoreException {
                        try {
                            return result.next();
                        } catch (SQLException e) {
                            throw new BlockStoreException(e, "");
                        }
                    }

                    @Override
                    public void close() throws BlockStoreException {
                        try {
                            st.close();
                        } catch (SQLException e) {
                            throw new BlockStoreException(e, "");
                        }
                    }
                };
            } catch (SQLException e) {
                e.printStackTrace();
                throw new BlockStoreException(e, strings[127]);
            }
        }
    }

    @Override
    protected BlockSumCursor readAllBlockSums(long recoveryPointID) throws BlockStoreException {
        try {
            PreparedStatement readBlockSumStatement = this.connection.prepareStatement(strings[34]);
            readBlockSumStatement.setLong(1, recoveryPointID);
            ResultSet results = readBlockSumStatement.executeQuery();
            return new BlockSumCursor(recoveryPointID, readBlockSumStatement, results);
        } catch (SQLException e) {
            throw new BlockStoreException(e, blockSumsError, recoveryPointID);
        }
    }

    @Override
    @Deprecated
    protected ResultSet oldReadAllBlockSums(long recoveryPointID) throws BlockStoreException {
        try {
            PreparedStatement readBlockSumStatement = this.connection.prepareStatement(strings[34]);
            readBlockSumStatement.setLong(1, recoveryPointID);
            return readBlockSumStatement.executeQuery();
        } catch (SQLException e) {
            throw new BlockStoreException(e, blockSumsError, recoveryPointID);
        }
    }

    @Override
    protected AllocationExtentCursor readAllocationExtents(long recoveryPointID) throws BlockStoreException {
        try {
            PreparedStatement readExtentsStatement = this.connection.prepareStatement(strings[7]);
            readExtentsStatement.setLong(1, recoveryPointID);
            ResultSet results = readExtentsStatement.executeQuery();
            return new AllocationExtentCursor(recoveryPointID, readExtentsStatement, results);
        } catch (SQLException e) {
            throw new BlockStoreException(e, blockSumsError, recoveryPointID);
        }
    }

    /**
     * The numbers 0, 1 and 2 are what configCreatePragmas appends when creating a store, and they
     * are the values to compare with getVacuumModeFromSqlite's result.
     */
    public static enum VacuumMode {
        VACUUM_MODE_NONE(0),
        VACUUM_MODE_FULL(1),
        VACUUM_MODE_INCREMENTAL(2);

        private int numericValue;

        private VacuumMode(int value) {
            this.numericValue = value;
        }

        public int getNumericValue() {
            return this.numericValue;
        }
    }
}

/*
 * Restores selected databases from a disk-safe recovery point onto a MySQL server. A run first
 * works out which raw table files each selected database needs, adding shared InnoDB files and the
 * system mysql database where called for. The agent restores those files into a per-run temporary
 * folder, and a temporary MySQL instance is started over that folder. Then, for each database, it
 * opens a destination connection, recreates the schema, and restores tables, views and stored
 * procedures through overridable factory-made workers, recording every result in the execution
 * context. Cleanup tears down the instance, returns the disk safe and sets the final state from
 * the collected alerts.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.DatabaseConnectionInfo;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabase;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseView;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DatabaseRestoreTaskExecutionContext;
import com.dalralin.backup.server.om.entity.RestoredDatabase;
import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.om.entity.RestoredStoredProcedure;
import com.dalralin.backup.server.om.entity.RestoredTable;
import com.dalralin.backup.server.om.entity.RestoredView;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.worker.AgentRestoreFilesWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.EstimateFileRestoreSizeWorker;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreStoredProcedureWorker;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreTableWorker;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreTablesWorker;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreViewWorker;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLInstanceSetupWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreDatabaseWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreStoredProcedureWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreTableWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreTablesWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreViewWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLTeardownInstanceWorker;
import com.dalralin.util.LocalizedException;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mazz.i18n.annotation.I18NMessage;

/**
 * Path helpers depend on sourcePathDelim set by setUpAfterDiskSafe, and temp-folder helpers on
 * dbRestoreSpec and directoryUUID set by setUp, so run calls both before anything else.
 */
public class DatabaseRestoreTask extends BaseDiskSafeTask
{
  /**
   * Serialization version marker for the class.
   */
  static final long serialVersionUID = 1L;
  /**
   * Each constant pairs a message key with its default text; keys go to info and the alert
   * helpers, and numbered placeholders are filled from the Object arrays passed alongside them.
   */
  @I18NMessage("Restoring needed files for databases")
  public static final String RESTORING_NEEDED_FILES_FOR_DATABASES = "Messages.Main.restoring-needed-files-for-databases";
  @I18NMessage("File restore complete")
  public static final String FILE_RESTORE_COMPLETE = "Messages.Main.file-restore-complete";
  @I18NMessage("Could not perform database restore")
  public static final String COULD_NOT_PEFORM_DATABASE_RESTORE_ALERT = "Alerts.Main.could-not-restore-database";
  @I18NMessage("Could not open recovery point")
  public static final String COULD_NOT_OPEN_RECOVERY_POINT = "Errors.Main.could-not-open-recovery-point";
  @I18NMessage("One or more databases failed file restore")
  public static final String ONE_OR_MORE_DATABASES_FAILED_FILE_RESTORE = "Alerts.Main.one-or-more-databases-failed-file-restore";
  @I18NMessage("Failure to control temporary MySQL instance")
  public static final String COULD_NOT_CONTROL_TEMP_INSTANCE = "Alerts.Main.could-not-control-temp-database";
  @I18NMessage("Failed to restore files for databases")
  public static final String FAILED_TO_RESTORE_FILES_FOR_DATABASES = "Errors.Main.failed-to-restore-files-for-databases";
  @I18NMessage("Failed to start temporary database instance")
  public static final String FAILED_TO_START_TEMP_DATABASE_INSTANCE = "Errors.Main.failed-to-start-temp-instance";
  @I18NMessage("Failed to kill temporary database instance")
  public static final String FAILED_TO_KILL_TEMP_DATABASE_INSTANCE = "Errors.Main.failed-to-kill-temp-instance";
  /**
   * Placeholder {0} receives the database name when the schema worker fails in run.
   */
  @I18NMessage("Failed to restore schema for database ''{0}''")
  public static final String FAILED_TO_RESTORE_SCHEMA_FOR_DATABASE = "Errors.Main.failed-to-restore-schema-for-database";
  @I18NMessage("Restoring tables in database ''{0}''")
  public static final String RESTORING_TABLES_IN_DATABASE = "Messages.Main.restoring-tables-in-database";
  @I18NMessage("Errors encountered restoring tables in database ''{0}''")
  public static final String ERRORS_ENCOUNTERED_RESTORING_TABLES_IN_DATABASE = "Messages.Main.errors-encountered-restoring-tables-in-database";
  @I18NMessage("Restoring table ''{0}''")
  public static final String RESTORING_TABLE = "Messages.Main.restoring-table";
  /**
   * Placeholders take the table name, then its database's name, matching the argument array built
   * in restoreTable.
   */
  @I18NMessage("Failed to restore table ''{0}'' in database ''{1}''")
  public static final String FAILED_TO_RESTORE_TABLE_IN_DATABASE = "Errors.Main.failed-to-restore-table-in-database";
  @I18NMessage("Restoring views in database ''{0}''")
  public static final String RESTORING_VIEWS_IN_DATABASE = "Messages.Main.restoring-views-in-database";
  @I18NMessage("Restoring view ''{0}''")
  public static final String RESTORING_VIEW = "Messages.Main.restoring-view";
  @I18NMessage("Failed to restore view ''{0}'' in database ''{1}''")
  public static final String FAILED_TO_RESTORE_VIEW_IN_DATABASE = "Errors.Main.failed-to-restore-view-in-datbase";
  @I18NMessage("Restoring stored procedures in database ''{0}''")
  public static final String RESTORING_STORED_PROCEDURES_IN_DATABASE = "Messages.Main.restoring-stored-procedures-in-database";
  @I18NMessage("Restoring stored procedure ''{0}''")
  public static final String RESTORING_STORED_PROCEDURE = "Messages.Main.restoring-stored-procedure";
  @I18NMessage("Failed to restore stored procedure ''{0}'' in database ''{1}''")
  public static final String FAILED_TO_RESTORE_STORED_PROCEDURE_IN_DATABASE = "Errors.Main.failed-to-restore-stored-procedure-in-database";
  @I18NMessage("One or more database children failed to restore")
  public static final String ONE_OR_MORE_DATABASE_CHILDREN_FAILED_TO_RESTORE = "Errors.Main.one-or-more-database-children-failed-to-restore";
  @I18NMessage("Disabling constraints on database ''{0}''")
  public static final String DISABLING_CONSTRAINTS_ON_DATABASE = "Errors.Main.disabling-constraints-on-database";
  @I18NMessage("Setting up temporary MySQL instance")
  public static final String SETTING_UP_TEMPORARY_MYSQL_INSTANCE = "Messages.Main.setting-up-temporary-mysql-instance";
  @I18NMessage("Failed to configure temporary MySQL instance")
  public static final String FAILED_TO_CONFIGURE_TEMPORARY_MYSQL_INSTANCE = "Errors.Main.failed-to-configure-temporary-mysql-instance";
  @I18NMessage("Cleaning up temporary MySQL instance")
  public static final String CLEANING_UP_TEMPORARY_MYSQL_INSTANCE = "Messages.Main.cleaning-up-temporary-mysql-instance";
  @I18NMessage("Failed to clean-up temporary MySQL instance")
  public static final String FAILED_TO_CLEAN_UP_TEMPORARY_MYSQL_INSTANCE = "Messages.Main.failed-to-clean-up-temporary-mysql-instance";
  @I18NMessage("Errors encountered during database restore")
  public static final String ERRORS_ENCOUNTERED_DURING_DATABASE_RESTORE = "Messages.Main.errors-encountered-during-database-restore";
  @I18NMessage("Failed to close connection to database ''{0}''")
  public static final String FAILED_TO_CLOSE_CONNECTION_TO_DATABASE = "Messages.Main.failed-to-close-connection-to-database";
  /**
   * Keys looked up in the database instance's stored configuration through getConfigurationVar;
   * the two engine names are compared case-insensitively against each table's engine.
   */
  public static final String MYSQL_BASE_DIR = "basedir";
  public static final String MYSQL_DATA_DIR = "datadir";
  public static final String MYSQL_ENGINE_MYISAM = "MyISAM";
  public static final String MYSQL_ENGINE_INNODB = "InnoDB";
  public static final String MYSQL_INNODB_DATA_HOME_DIR = "innodb_data_home_dir";
  public static final String MYSQL_INNODB_DATA_FILE_PATH = "innodb_data_file_path";
  public static final String MYSQL_INNODB_LOG_GROUP_HOME_DIR = "innodb_log_group_home_dir";
  public static final String MYSQL_INNODB_LOG_FILES_IN_GROUP = "innodb_log_files_in_group";
  public static final String MYSQL_INNODB_FILE_PER_TABLE = "innodb_file_per_table";
  public static final String MYSQL_INNODB_LOG_FILE_SIZE = "innodb_log_file_size";
  /**
   * Name run treats as the MySQL system database, matched exactly and case-sensitively.
   */
  public static final String MYSQL_DATABASE_NAME = "mysql";
  /**
   * Parent folders for the per-run temp folder when the spec gives no temp path; the agent's
   * reported OS picks which one.
   */
  public static final String DEFAULT_WINDOWS_TEMP_DIR = "C:\\TEMP";
  public static final String DEFAULT_UNIX_TEMP_DIR = "/tmp";
  /**
   * Holder pairing file-restore statistics with a list of restored files; it only stores the two
   * references it is given.
   */
  public static class DatabaseRestoredFilesStats {
    protected FileRestoreStats fileRestoreStats;
    protected List<RestoredFile> restoredFiles;

    public DatabaseRestoredFilesStats(FileRestoreStats fileRsts, List<RestoredFile> restoredFls) { this.fileRestoreStats = fileRsts;
      this.restoredFiles = restoredFls; }

    public FileRestoreStats getFileRestoreStats() {
      return this.fileRestoreStats;
    }

    public List<RestoredFile> getRestoredFiles() {
      return this.restoredFiles;
    }
  }

  /**
   * Suffixes appended to table names in getNeededMySQLDataFiles: .frm for every table, the data
   * and index pair for MyISAM, and the per-table tablespace for InnoDB when innodb_file_per_table
   * is ON.
   */
  public static String EXT_FRM = ".frm";
  public static String EXT_MYD = ".MYD";
  public static String EXT_MYI = ".MYI";
  public static String EXT_IDB = ".ibd";
  /**
   * Path delimiter of the backed-up machine; "/" until setUpAfterDiskSafe replaces it. The regex
   * twin exists because String.split takes a regular expression, in which a lone backslash must be
   * doubled.
   */
  public String sourcePathDelim = "/";
  public String sourcePathDelimRegex = "/";

  /**
   * Restore request loaded in setUp; nearly every helper reads it.
   */
  private DatabaseRestoreSpec dbRestoreSpec;
  private DatabaseRestoreStats dbRestoreStats;
  /**
   * Random per run, so every temp path built during one run points at the same fresh subfolder,
   * e.g. /tmp/<uuid>.
   */
  private UUID directoryUUID;
  /**
   * Shared InnoDB data and log files are only added in getNeededMySQLDataFiles while this is
   * false.
   */
  private boolean restoredInnoDB = false;

  /**
   * Set in restoreFiles from the agent's OS flags and false until then; getDestinationDataDir
   * reads it, so for the instance's data dir to match the folder the files landed in, restoreFiles
   * has to run first.
   */
  private boolean connectedToWindows = false;

  public DatabaseRestoreTask(TaskExecutionContext rCtx)
  {
    super(rCtx);
  }

  /**
   * Loads the restore spec, registers fresh restore stats in the execution context and saves the
   * context so the stats are stored before work starts; the temp-folder UUID is chosen here too.
   */
  protected void setUp() {
    super.setUp();
    // The spec is stored under DBRESTORE_SPEC_KEY in the task instance's data; the cast fails if
    // anything else is stored there.
    this.dbRestoreSpec = ((DatabaseRestoreSpec)this.diskSafeTaskInstance.getData().get(DatabaseRestoreTaskExecutionContext.DBRESTORE_SPEC_KEY).getData());
    this.dbRestoreStats = new DatabaseRestoreStats(this.ctx);
    this.ctx.addContextData(DatabaseRestoreTaskExecutionContext.DBRESTORE_STATS_KEY, this.dbRestoreStats);

    saveTaskExecutionContext();

    this.directoryUUID = UUID.randomUUID();
  }

  /**
   * Must follow openDiskSafe because it reads through dsmd. Opens the chosen recovery point only
   * to learn its OS path separator, and the finally closes it again even when reading fails.
   */
  protected void setUpAfterDiskSafe() throws MetaDataException {
    RecoveryPoint recPoint = null;
    try {
      recPoint = this.dsmd.openRecoveryPointForReading(this.dbRestoreSpec.getRecoveryPointID());

      this.sourcePathDelim = recPoint.getOsType().getPathSeparator();

      // For a backslash separator the regex becomes "\\\\" in Java source, a pattern for one
      // literal backslash; "/" is already a valid pattern as it stands.
      if (this.sourcePathDelim.equals("\\"))
        this.sourcePathDelimRegex = "\\\\";
      else
        this.sourcePathDelimRegex = this.sourcePathDelim;
    }
    finally
    {
      if (recPoint != null)
        recPoint.close(); 
    }
  }

  /**
   * Always true: this task type may be scheduled.
   */
  public boolean scheduleable() {
    return true;
  }

  /**
   * Reads one setting of the source instance's stored configuration, such as datadir or
   * innodb_log_file_size.
   */
  private String getConfigurationVar(String key)
  {
    return this.dbRestoreSpec.getDatabaseInstance().getConfiguration().get(key);
  }

  /**
   * Reduces the agent's OS flags to the Windows or non-Windows choice used by the overload below.
   */
  private String getTempFilesPath(CommonProto.SystemVersionInfo.OsFlags os)
  {
    boolean isWindows = os == CommonProto.SystemVersionInfo.OsFlags.Windows;

    return getTempFilesPath(isWindows);
  }

  /**
   * Temp folder for this run: the spec's temp path if set, else C:\TEMP or /tmp by platform, with
   * directoryUUID appended using the source delimiter. Example with "/" and no spec path on a
   * non-Windows agent: "/tmp" + "/" + uuid gives "/tmp/<uuid>".
   */
  private String getTempFilesPath(boolean connectedToWindows) {
    if (this.dbRestoreSpec.getTempFilesPath() != null) {
      return appendToPath(this.dbRestoreSpec.getTempFilesPath(), this.directoryUUID.toString());
    }
    if (connectedToWindows) {
      return appendToPath(DEFAULT_WINDOWS_TEMP_DIR, this.directoryUUID.toString());
    }
    return appendToPath(DEFAULT_UNIX_TEMP_DIR, this.directoryUUID.toString());
  }

  /**
   * Same folder the agent restored files into; used as the temporary instance's data and temp dir.
   */
  private String getDestinationDataDir() {
    return getTempFilesPath(this.connectedToWindows);
  }

  /**
   * Collects needed files, restores them and starts a temporary instance only when some files are
   * needed, then recreates each database and its children. Per-item failures become alerts and the
   * loop carries on; an InterruptedException from any checkInterrupt still passes through the
   * finally blocks.
   */
  public void run() throws InterruptedException {
    // Stays null unless the temporary instance was actually started; the teardown check in the
    // outer finally keys on it.
    UUID tempDatabaseInstance = null;
    setUp();
    try {
      openDiskSafe();
      setUpAfterDiskSafe();

      // Keys are source paths as segment lists, values destination paths; List equality compares
      // elements, so a file requested by several databases collapses to one entry.
      Map totalFilesToRestore = new HashMap();
      boolean restoringMySQLDatabase = false;
      for (DatabaseRestoreSpec.DatabaseChildSpec childSpec : this.dbRestoreSpec.getDatabases())
      {
        checkInterrupt();

        // Notes whether the system database is already requested, so it is not added a second time
        // below.
        if (childSpec.getDatabase().getName().equals(MYSQL_DATABASE_NAME)) {
          restoringMySQLDatabase = true;
        }
        Map fileList = getFilesToRestore(childSpec);
        totalFilesToRestore.putAll(fileList);
      }

      // When table files are being restored but the system database was not requested, all of its
      // tables' files are added too, taken from the same recovery point's metadata.
      if ((!restoringMySQLDatabase) && (!totalFilesToRestore.isEmpty()))
      {
        DatabaseInstance dbInstance = this.dbRestoreSpec.getDatabaseInstance();
        List allDbs = this.dsmd.getDatabases(dbInstance);
        Database mysqlDb = null;
        // Scans every database without stopping; with several matches the last one wins.
        for (Object db : allDbs)
        {
          if (((Database)db).getName().equals(MYSQL_DATABASE_NAME)) {
            mysqlDb = (Database)db;
          }
        }
        if (mysqlDb != null) {
          DatabaseRestoreSpec.DatabaseChildSpec mysqlRestoreChild = new DatabaseRestoreSpec.DatabaseChildSpec();
          mysqlRestoreChild.setDatabase(mysqlDb);
          mysqlRestoreChild.setRestoreAllChildren(true);
          Map mysqlFilesToRestore = getFilesToRestore(mysqlRestoreChild);
          totalFilesToRestore.putAll(mysqlFilesToRestore);
        }
      }

      // No files means no transfer and no temporary instance; the per-database loop below still
      // runs.
      if ((totalFilesToRestore != null) && (!totalFilesToRestore.isEmpty())) {
        info(RESTORING_NEEDED_FILES_FOR_DATABASES);
        try {
          restoreFiles(getDataDir(), totalFilesToRestore);
        } catch (WorkerException ex) {
          // A failed transfer ends the run; the finally blocks still return the disk safe and set
          // the state, and no instance exists yet to tear down.
          assureAlertErrorWithException(ex, ONE_OR_MORE_DATABASES_FAILED_FILE_RESTORE, FAILED_TO_RESTORE_FILES_FOR_DATABASES);
          return;
        }
        catch (MetaDataException ex) {
          assureAlertErrorWithException(ex, ONE_OR_MORE_DATABASES_FAILED_FILE_RESTORE, FAILED_TO_RESTORE_FILES_FOR_DATABASES);
          return;
        }
        info(FILE_RESTORE_COMPLETE);

        checkInterrupt();
        try
        {
          // Started only after the files are in place, because its data dir is that same folder.
          tempDatabaseInstance = startTemporaryMySQLInstance();
        } catch (WorkerException ex) {
          assureAlertErrorWithException(ex, COULD_NOT_CONTROL_TEMP_INSTANCE, FAILED_TO_START_TEMP_DATABASE_INSTANCE);
          return;
        }
      }

      checkInterrupt();
      // Each database gets its own destination connection, closed in the finally below even when
      // the schema step fails and the loop continues.
      for (DatabaseRestoreSpec.DatabaseChildSpec childSpec : this.dbRestoreSpec.getDatabases())
      {
        DatabaseConnection destinationDbConn = getDestinationConnection();
        try {
          // Recreates the database itself; the restore-all flag is passed through to the worker.
          DatabaseRestoreWorker dRestWorker = restoreDatabaseWorkerFactoryMethod(destinationDbConn, childSpec.getDatabase(), childSpec.getRestoreAllChildren());

          RestoredDatabase restoredDatabase = new RestoredDatabase(this.ctx, childSpec.getDatabase().getName());
          restoredDatabase.setDatabaseName(childSpec.getDatabase().getName());
          try
          {
            dRestWorker.run();
          } catch (WorkerException ex) {
            // A schema failure records the database with its alert and log messages and skips its
            // tables, views and procedures; continue still passes through the finally that closes
            // the connection.
            BaseTask.AppendedAlertData data = assureAlertErrorWithException(ex, ONE_OR_MORE_DATABASE_CHILDREN_FAILED_TO_RESTORE, FAILED_TO_RESTORE_SCHEMA_FOR_DATABASE, 
              new Object[] { childSpec.getDatabase().getName() });
            restoredDatabase.setAlert(data.getAlert());
            restoredDatabase.setErrorLogMessages(data.getNewLogMessages());
            ((DatabaseRestoreTaskExecutionContext)this.ctx).getRestoredDatabases().add(restoredDatabase);
            continue;
          }

          // Points the connection info at the just-created database before the child workers
          // receive this connection.
          destinationDbConn.getConnectionInfo().setDatabaseName(childSpec.getDatabase().getName());

          // Tables are guarded by restoringAnyTables, while views and procedures are always
          // attempted; their helpers return empty lists when nothing is selected.
          if (childSpec.restoringAnyTables()) {
            List restoredTables = restoreTables(destinationDbConn, childSpec);
            restoredDatabase.setRestoredTables(restoredTables);
          }

          checkInterrupt();

          List restoredViews = restoreViews(destinationDbConn, childSpec);
          restoredDatabase.setRestoredViews(restoredViews);

          checkInterrupt();

          List restoredStoredProcedures = restoreStoredProcedures(destinationDbConn, childSpec);
          restoredDatabase.setRestoredStoredProcedures(restoredStoredProcedures);

          ((DatabaseRestoreTaskExecutionContext)this.ctx).getRestoredDatabases().add(restoredDatabase);
        } finally {
          // getConnection can return null when nothing was opened; a close failure is wrapped in a
          // LocalizedException naming the database and recorded as an alert rather than thrown.
          Connection destinationJdbcConn = destinationDbConn.getConnection();
          if (destinationJdbcConn != null) {
            try {
              if (!destinationJdbcConn.isClosed())
                destinationJdbcConn.close();
            }
            catch (SQLException ex)
            {
              assureAlertErrorWithException(new LocalizedException(ex, FAILED_TO_CLOSE_CONNECTION_TO_DATABASE, new Object[] { childSpec.getDatabase().getName() }), ERRORS_ENCOUNTERED_DURING_DATABASE_RESTORE, FAILED_TO_CLOSE_CONNECTION_TO_DATABASE, new Object[] { childSpec.getDatabase().getName() });
            }
          }
        }
      }
    }
    catch (MetaDataException ex) {
      // Reached for metadata failures while opening the disk safe, reading the recovery point, or
      // listing databases and tables.
      alertErrorWithException(ex, COULD_NOT_PEFORM_DATABASE_RESTORE_ALERT, COULD_NOT_OPEN_RECOVERY_POINT);
      return;
    }
    finally {
      try {
        // Teardown runs only for an instance whose ID was returned; a teardown failure becomes an
        // alert.
        if (tempDatabaseInstance != null)
          killTemporaryMySQLInstance(tempDatabaseInstance);
      }
      catch (WorkerException ex) {
        assureAlertErrorWithException(ex, COULD_NOT_CONTROL_TEMP_INSTANCE, FAILED_TO_KILL_TEMP_DATABASE_INSTANCE);
      }
      finally {
        // Also when the teardown is interrupted: the disk safe is returned all the same.
        returnDiskSafe();
        closeConnection();
        // Any alert raised during the run, including one for a single table, view or procedure,
        // yields ERROR.
        this.ctx.setState(this.ctx.getTaskAlertCollection().isEmpty() ? TaskState.FINISHED : TaskState.ERROR);
      }
    }
  }

  /**
   * Builds the setup spec from the source instance's configuration and version, runs the setup
   * worker over the agent channel, and returns the instance ID for teardown. The innodb count and
   * size are parsed with Integer.parseInt, so a missing or non-numeric setting throws
   * NumberFormatException, which propagates out of run after its finally blocks.
   */
  private UUID startTemporaryMySQLInstance()
    throws InterruptedException, AgentWorkerException
  {
    MySQLInstanceSetupWorker.MySQLInstanceSetupSpec instSetupSpec = new MySQLInstanceSetupWorker.MySQLInstanceSetupSpec();
    // The cast assumes a MySQL instance; any other type fails with ClassCastException.
    MySQLDatabaseInstance dbInst = (MySQLDatabaseInstance)this.dbRestoreSpec.getDatabaseInstance();

    instSetupSpec.setBaseDir(getMySQLBaseDir());

    // Data dir and temp dir are both the per-run folder the files were restored into.
    instSetupSpec.setDataDir(getDestinationDataDir());
    instSetupSpec.setHostname(getHostname());
    instSetupSpec.setPassword(getPassword());
    instSetupSpec.setPortNumber(this.dbRestoreSpec.getTempInstancePort());
    instSetupSpec.setTempDir(getDestinationDataDir());
    instSetupSpec.setUsername(getUsername());
    instSetupSpec.setInnodbFilePerTable(getConfigurationVar(MYSQL_INNODB_FILE_PER_TABLE));
    instSetupSpec.setInnodbLogCount(Integer.parseInt(getConfigurationVar(MYSQL_INNODB_LOG_FILES_IN_GROUP)));
    instSetupSpec.setInnodbDataFilePath(getConfigurationVar(MYSQL_INNODB_DATA_FILE_PATH));
    instSetupSpec.setInnodbLogFileSize(Integer.parseInt(getConfigurationVar(MYSQL_INNODB_LOG_FILE_SIZE)));
    instSetupSpec.setMajorVersion(dbInst.getVersionMajor());
    instSetupSpec.setMinorVersion(dbInst.getVersionMinor());
    instSetupSpec.setVersionRevision(dbInst.getVersionRevision());

    // Alternate port when given, otherwise the instance's own, the same rule
    // getDestinationConnection uses.
    instSetupSpec.setOriginalPort(this.dbRestoreSpec.getAlternatePort() != null ? this.dbRestoreSpec.getAlternatePort() : dbInst.getPortNumber());

    MySQLInstanceSetupWorker instWorker = null;

    info(SETTING_UP_TEMPORARY_MYSQL_INSTANCE);
    instWorker = new MySQLInstanceSetupWorker(this.ctx, this.channel, instSetupSpec);
    instWorker.run();

    return instWorker.getInstanceID();
  }

  /**
   * Runs the teardown worker on the same channel for the ID returned at startup.
   */
  private void killTemporaryMySQLInstance(UUID instID) throws InterruptedException, AgentWorkerException {
    info(CLEANING_UP_TEMPORARY_MYSQL_INSTANCE);

    MySQLTeardownInstanceWorker teardownWorker = new MySQLTeardownInstanceWorker(this.ctx, this.channel, instID);
    teardownWorker.run();
  }

  /**
   * Precedence: explicit alternate hostname, then the alternate agent's hostname looked up by its
   * ID, then the instance's stored hostname, then this task's own agent.
   */
  protected String getHostname() {
    String destinationHostname = null;
    if (this.dbRestoreSpec.getAlternateHostname() != null)
      destinationHostname = this.dbRestoreSpec.getAlternateHostname();
    else if (this.dbRestoreSpec.getAlternateAgent() != null)
      destinationHostname = EntityManagerFacade.find(Agent.class, this.dbRestoreSpec.getAlternateAgent().getId())
        .getHostname();
    else if (this.dbRestoreSpec.getDatabaseInstance().getHostname() != null)
      destinationHostname = this.dbRestoreSpec.getDatabaseInstance().getHostname();
    else {
      destinationHostname = this.agent.getHostname();
    }
    return destinationHostname;
  }

  /**
   * Alternate values override stored ones; password and username are chosen independently, so one
   * may come from the spec and the other from the instance.
   */
  protected String getPassword() {
    return this.dbRestoreSpec.getAlternatePassword() != null ? this.dbRestoreSpec.getAlternatePassword() : this.dbRestoreSpec
      .getDatabaseInstance().getPassword();
  }

  protected String getUsername() {
    return this.dbRestoreSpec.getAlternateUsername() != null ? this.dbRestoreSpec.getAlternateUsername() : this.dbRestoreSpec
      .getDatabaseInstance().getUsername();
  }

  /**
   * Builds a new connection to the destination server with hostname, port and credentials resolved
   * as above; only MySQL instances are accepted. No database name is set here; run sets it after
   * the schema is recreated.
   */
  protected DatabaseConnection getDestinationConnection() {
    DatabaseConnection connection = null;
    DatabaseInstance dbInstance = this.dbRestoreSpec.getDatabaseInstance();
    Integer portNum = this.dbRestoreSpec.getAlternatePort() != null ? this.dbRestoreSpec.getAlternatePort() : dbInstance.getPortNumber();

    if ((dbInstance instanceof MySQLDatabaseInstance)) {
      DatabaseConnectionInfo dbConnInfo = new MySQLDatabaseConnectionInfo();
      dbConnInfo.setHostName(getHostname());
      dbConnInfo.setPort(portNum);
      dbConnInfo.setUserName(getUsername());
      dbConnInfo.setPassword(getPassword());
      connection = DatabaseConnectionFactory.getDatabaseConnection(dbConnInfo);
    } else {
      throw new IllegalArgumentException("Unsupported database type");
    }
    return connection;
  }

  /**
   * Dispatches on the database type; only MySQL is handled, anything else throws
   * IllegalArgumentException.
   */
  protected Map<List<String>, List<String>> getFilesToRestore(DatabaseRestoreSpec.DatabaseChildSpec childSpec) throws InterruptedException {
    Map fileList = null;

    if ((childSpec.getDatabase() instanceof MySQLDatabase))
      fileList = getNeededMySQLDataFiles(childSpec);
    else {
      throw new IllegalArgumentException("Unsupported database type");
    }
    return fileList;
  }

  /**
   * An alternate base dir wins for every type, so the type check applies only without one.
   */
  protected String getBaseDir(DatabaseRestoreSpec.DatabaseChildSpec childSpec) {
    String baseDir = null;

    if (this.dbRestoreSpec.getAlternateBaseDir() != null)
      baseDir = this.dbRestoreSpec.getAlternateBaseDir();
    else if ((childSpec.getDatabase() instanceof MySQLDatabase))
      baseDir = getMySQLBaseDir();
    else {
      throw new IllegalArgumentException("Unsupported database type");
    }
    return baseDir;
  }

  /**
   * Same rule for the data dir, but the type check is made on the instance rather than on a
   * database.
   */
  protected String getDataDir() {
    String dataDir = null;

    if (this.dbRestoreSpec.getAlternateDataDir() != null)
      dataDir = this.dbRestoreSpec.getAlternateDataDir();
    else if ((this.dbRestoreSpec.getDatabaseInstance() instanceof MySQLDatabaseInstance))
      dataDir = getMySQLDataDir();
    else {
      throw new IllegalArgumentException("Unsupported database type");
    }
    return dataDir;
  }

  /**
   * Restores the mapped files from the recovery point through the agent into the per-run temp
   * folder, using its own disk-safe handle and recovery point that the finally closes and returns.
   * Statistics are timed and stored in the context whatever the outcome.
   */
  protected void restoreFiles(String destDir, Map<List<String>, List<String>> fileList)
    throws MetaDataException, WorkerException, InterruptedException
  {
    FileRestoreSpec fRest = new FileRestoreSpec();
    // The map supplies every source-to-destination pair; existing files are kept, no NTFS ACLs are
    // applied, and the alternate location is filled in after connecting, once the agent's OS is
    // known.
    fRest.setBasePath("");
    fRest.setRecoveryPointID(this.dbRestoreSpec.getRecoveryPointID());
    fRest.setUseAlternateLocation(true);
    fRest.setOverWriteExisting(false);
    fRest.setRestoringNTFSSACLs(false);
    fRest.setRestoringNTFSDACLs(false);
    fRest.setSourceToDestPaths(fileList);

    FileRestoreStats fileStats = new FileRestoreStats(this.ctx.getId());
    // Paired with endTiming in the outer finally, so the timing covers failures too.
    fileStats.startTiming();

    try
    {
      checkInterrupt();

      File diskSafeFile = this.diskSafeTaskInstance.getDiskSafePointer().getDiskSafeFile();
      DiskSafeMetaData tDsmd = DiskSafeManager.getInstance().openDiskSafe(diskSafeFile);
      RecoveryPoint recPoint = null;

      try
      {
        checkInterrupt();

        recPoint = tDsmd.openRecoveryPointForReading(fRest.getRecoveryPointID());

        // Optional size estimate, run before the transfer and recorded into the stats.
        if (fRest.getEstimateRestoreSize()) {
          fileStats.startedEstimate();

          EstimateFileRestoreSizeWorker estimateWorker = new EstimateFileRestoreSizeWorker(this.ctx, fRest, recPoint);
          estimateWorker.run();

          fileStats.setEstimatedObjectCount(estimateWorker.getObjectsProcessed());
          fileStats.setEstimatedRestoreSize(estimateWorker.getEstimatedRestoreSize());

          fileStats.finishedEstimate();
        }

        checkInterrupt();

        // Connects only when there is no open channel; if authentication fails the method returns
        // without transferring, and the outer finally still stores the stats.
        if ((this.channel == null) || (!this.channel.isOpen())) {
          if (!connectAndAuthenticate()) {
            return;
          }
        }

        checkInterrupt();

        // Must be set before getDestinationDataDir is used, since later steps derive the instance
        // paths from it.
        this.connectedToWindows = (this.osFlags == CommonProto.SystemVersionInfo.OsFlags.Windows);
        fRest.setWindows(this.connectedToWindows);
        // Example: Windows agent, no spec temp path, backslash source delimiter gives
        // "C:\TEMP\<uuid>".
        fRest.setAlternateLocation(getTempFilesPath(this.osFlags));

        checkInterrupt();
        fileStats.startedTransfer();

        AgentRestoreFilesWorker afrw = new AgentRestoreFilesWorker(this.ctx, fRest, fileStats, this.channel, this.connectedToWindows, recPoint);

        checkInterrupt();

        afrw.run();

        fileStats.finishedTransfer();

        checkInterrupt();
      }
      finally
      {
        // The recovery point is closed before the disk safe goes back to the manager.
        if (recPoint != null) {
          recPoint.close();
        }
        DiskSafeManager.getInstance().returnDiskSafe(diskSafeFile, tDsmd);
      }
    }
    finally
    {
      fileStats.endTiming();

      this.ctx.addContextData(DatabaseRestoreTaskExecutionContext.FILE_RESTORE_STATS_KEY, fileStats);
    }
  }

  /**
   * Uses the explicit table list unless all tables or all children are requested, in which case
   * every table of the database from the metadata is taken. All selected tables go to one worker
   * set up for the temporary instance; on failure an alert is raised but the worker's partial list
   * is still returned.
   */
  protected List<RestoredTable> restoreTables(DatabaseConnection destinationConnection, DatabaseRestoreSpec.DatabaseChildSpec childSpec) throws InterruptedException
  {
    checkInterrupt();

    // restoredTables holds results and stays empty when nothing is selected; restoreTables holds
    // the selection.
    List restoredTables = new ArrayList();
    List restoreTables = new ArrayList();

    if ((!childSpec.getRestoreAllChildren()) && (!childSpec.getRestoreAllTables()))
    {
      restoreTables.addAll(childSpec.getTables());
    }
    else
    {
      restoreTables.addAll(this.dsmd.getTables(childSpec.getDatabase()));
    }

    if (!restoreTables.isEmpty()) {
      info(RESTORING_TABLES_IN_DATABASE, new Object[] { childSpec.getDatabase().getName() });
      DatabaseRestoreTablesWorker dRestTablesWorker = restoreTablesWorkerFactoryMethod(destinationConnection, restoreTables);
      try
      {
        dRestTablesWorker.run();
      } catch (WorkerException ex) {
        assureAlertErrorWithException(ex, ONE_OR_MORE_DATABASE_CHILDREN_FAILED_TO_RESTORE, ERRORS_ENCOUNTERED_RESTORING_TABLES_IN_DATABASE, new Object[] { childSpec.getDatabase().getName() });
      }

      restoredTables = dRestTablesWorker.getRestoredTables();
    }

    return restoredTables;
  }

  /**
   * Attaches the table's constraints, indexes and triggers from the metadata, then restores it
   * with a worker that reads from the source connection and writes to the destination. On failure
   * the worker's result is marked unsuccessful and carries the alert and its new log messages.
   */
  protected RestoredTable restoreTable(DatabaseConnection destinationConnection, DatabaseConnection sourceConnection, DatabaseTable table) throws InterruptedException {
    checkInterrupt();

    info(RESTORING_TABLE, new Object[] { table.getName() });

    table.setConstraints(this.dsmd.getConstraints(table));
    table.setIndexes(this.dsmd.getIndexes(table));
    table.setTriggers(this.dsmd.getTriggers(table));

    DatabaseRestoreTableWorker dRestTableWorker = restoreTableWorkerFactoryMethod(destinationConnection, sourceConnection, table);

    RestoredTable restTable = null;
    try {
      dRestTableWorker.run();
      restTable = dRestTableWorker.getRestoredTable();
    } catch (WorkerException ex) {
      restTable = dRestTableWorker.getRestoredTable();

      BaseTask.AppendedAlertData data = assureAlertErrorWithException(ex, ONE_OR_MORE_DATABASE_CHILDREN_FAILED_TO_RESTORE, FAILED_TO_RESTORE_TABLE_IN_DATABASE, new Object[] { table
        .getName(), table.getDatabase().getName() });

      restTable.setSuccessful(false);
      restTable.setAlert(data.getAlert());
      restTable.setErrorLogMessages(data.getNewLogMessages());
    }

    return restTable;
  }

  /**
   * Same selection rule as tables, applied to stored procedures; each is restored separately, so
   * one failure yields a failed entry and the rest still run. An empty selection returns an empty
   * list without logging.
   */
  protected List<RestoredStoredProcedure> restoreStoredProcedures(DatabaseConnection destinationConnection, DatabaseRestoreSpec.DatabaseChildSpec childSpec)
    throws InterruptedException
  {
    checkInterrupt();
    List restoredStoredProcedures = new ArrayList();
    List restoreStoredProcedures = new ArrayList();

    if ((!childSpec.getRestoreAllChildren()) && (!childSpec.getRestoreAllStoredProcedures()))
    {
      restoreStoredProcedures.addAll(childSpec.getStoredProcedures());
    }
    else
    {
      restoreStoredProcedures.addAll(this.dsmd.getStoredProcedures(childSpec.getDatabase()));
    }

    if (!restoreStoredProcedures.isEmpty()) {
      info(RESTORING_STORED_PROCEDURES_IN_DATABASE, new Object[] { childSpec.getDatabase().getName() });

      for (DatabaseStoredProcedure procedure : (List<DatabaseStoredProcedure>)restoreStoredProcedures) {
        restoredStoredProcedures.add(restoreStoredProcedure(destinationConnection, procedure));
      }
    }

    return restoredStoredProcedures;
  }

  /**
   * A worker failure is not rethrown: the worker's result object is marked unsuccessful and given
   * the alert and its log messages.
   */
  protected RestoredStoredProcedure restoreStoredProcedure(DatabaseConnection destinationConnection, DatabaseStoredProcedure procedure) throws InterruptedException
  {
    checkInterrupt();

    info(RESTORING_STORED_PROCEDURE, new Object[] { procedure.getName() });

    DatabaseRestoreStoredProcedureWorker dRestProcedureWorker = restoreStoredProcedureWorkerFactoryMethod(destinationConnection, procedure);

    RestoredStoredProcedure restProcedure = null;
    try {
      dRestProcedureWorker.run();
      restProcedure = dRestProcedureWorker.getRestoredStoredProcedure();
    } catch (WorkerException ex) {
      restProcedure = dRestProcedureWorker.getRestoredStoredProcedure();

      BaseTask.AppendedAlertData data = assureAlertErrorWithException(ex, ONE_OR_MORE_DATABASE_CHILDREN_FAILED_TO_RESTORE, FAILED_TO_RESTORE_STORED_PROCEDURE_IN_DATABASE, new Object[] { procedure.getName(), procedure
        .getDatabase().getName() });

      restProcedure.setSuccessful(false);
      restProcedure.setAlert(data.getAlert());
      restProcedure.setErrorLogMessages(data.getNewLogMessages());
    }

    return restProcedure;
  }

  /**
   * Same pattern for views: explicit list unless all views or all children are requested, each
   * view restored on its own.
   */
  protected List<RestoredView> restoreViews(DatabaseConnection destinationConnection, DatabaseRestoreSpec.DatabaseChildSpec childSpec)
    throws InterruptedException
  {
    checkInterrupt();

    List restoredViews = new ArrayList();
    List restoreViews = new ArrayList();

    if ((!childSpec.getRestoreAllChildren()) && (!childSpec.getRestoreAllViews()))
    {
      restoreViews.addAll(childSpec.getViews());
    }
    else
    {
      restoreViews.addAll(this.dsmd.getViews(childSpec.getDatabase()));
    }

    if (!restoreViews.isEmpty()) {
      info(RESTORING_VIEWS_IN_DATABASE, new Object[] { childSpec.getDatabase().getName() });

      for (DatabaseView view : (List<DatabaseView>)restoreViews) {
        restoredViews.add(restoreView(destinationConnection, view));
      }
    }

    return restoredViews;
  }

  /**
   * As with procedures, a failed view comes back as an unsuccessful result carrying its alert, so
   * the caller's loop continues.
   */
  protected RestoredView restoreView(DatabaseConnection destinationConnection, DatabaseView view) throws InterruptedException
  {
    checkInterrupt();

    info(RESTORING_VIEW, new Object[] { view.getName() });

    DatabaseRestoreViewWorker dRestViewWorker = restoreViewWorkerFactoryMethod(destinationConnection, view);

    RestoredView restView = null;
    try {
      dRestViewWorker.run();
      restView = dRestViewWorker.getRestoredView();
    } catch (WorkerException ex) {
      restView = dRestViewWorker.getRestoredView();

      BaseTask.AppendedAlertData data = assureAlertErrorWithException(ex, ONE_OR_MORE_DATABASE_CHILDREN_FAILED_TO_RESTORE, FAILED_TO_RESTORE_VIEW_IN_DATABASE, new Object[] { view.getName(), view.getDatabase()
        .getName() });

      restView.setSuccessful(false);
      restView.setAlert(data.getAlert());
      restView.setErrorLogMessages(data.getNewLogMessages());
    }

    return restView;
  }

  /**
   * Null stays null; otherwise trailing delimiters collapse to exactly one. With "/":
   * "/var/lib/mysql//" becomes "/var/lib/mysql/", and "/data" becomes "/data/".
   */
  protected String addEndingSlash(String path) {
    String retPath = null;
    if (path == null) {
      retPath = null;
    } else {
      retPath = trimTrailingSlashes(path);
      if (!retPath.endsWith(this.sourcePathDelim))
        retPath = retPath + this.sourcePathDelim;
    }
    return retPath;
  }

  /**
   * The delimiter is backslash-escaped so both "/" and "\" match literally; a trailing run is
   * removed, e.g. "/tmp//" becomes "/tmp". A path made only of delimiters becomes empty.
   */
  protected String trimTrailingSlashes(String path)
  {
    return path.replaceAll("\\" + this.sourcePathDelim + "+$", "");
  }

  /**
   * Joins with one delimiter after trimming both parts: "/tmp/" and "abc/" give "/tmp/abc".
   * Leading delimiters of the second part are kept.
   */
  protected String appendToPath(String path, String newPathElement)
  {
    return trimTrailingSlashes(path) + this.sourcePathDelim + trimTrailingSlashes(newPathElement);
  }

  /**
   * Splits on the delimiter and drops empty segments, so "/var/lib/mysql" gives [var, lib, mysql];
   * whether the path was absolute is not kept.
   */
  protected List<String> tokenizePath(String path)
  {
    String[] arrPath = path.split(this.sourcePathDelimRegex);

    List listPath = new LinkedList(Arrays.asList(arrPath));

    for (int index = 0; index < listPath.size(); index++) {
      if (((String)listPath.get(index)).equals("")) {
        listPath.remove(index);
        // stay on this index, the next element has shifted into it
        index--;
      }
    }

    return listPath;
  }

  /**
   * Each factory picks the MySQL worker by runtime type and throws IllegalArgumentException
   * otherwise; subclasses can override them to supply other workers.
   */
  protected DatabaseRestoreWorker restoreDatabaseWorkerFactoryMethod(DatabaseConnection connection, Database database, boolean restoreAll)
  {
    if ((connection instanceof MySQLDatabaseConnection)) {
      return new MySQLRestoreDatabaseWorker(this.ctx, connection, database, restoreAll);
    }
    throw new IllegalArgumentException("Unsupported database type");
  }

  protected DatabaseRestoreTablesWorker restoreTablesWorkerFactoryMethod(DatabaseConnection connection, List<DatabaseTable> tables)
  {
    if ((connection instanceof MySQLDatabaseConnection))
    {
      // The tables worker gets the same base dir, data dir, host, credentials and port the
      // temporary instance was started with.
      MySQLRestoreTablesWorker worker = new MySQLRestoreTablesWorker(this.ctx, this.channel, connection, tables);

      worker.setTempInstanceBaseDir(getMySQLBaseDir());
      worker.setTempInstanceDataDir(getDestinationDataDir());
      worker.setTempInstanceHostname(getHostname());
      worker.setTempInstanceUsername(getUsername());
      worker.setTempInstancePassword(getPassword());
      worker.setTempInstancePortNumber(this.dbRestoreSpec.getTempInstancePort());

      return worker;
    }
    throw new IllegalArgumentException("Unsupported database type");
  }

  protected DatabaseRestoreTableWorker restoreTableWorkerFactoryMethod(DatabaseConnection destinationConnection, DatabaseConnection sourceConnection, DatabaseTable table)
  {
    DatabaseRestoreTableWorker workerInt = null;
    if ((table instanceof MySQLDatabaseTable)) {
      MySQLRestoreTableWorker worker = new MySQLRestoreTableWorker(this.ctx, destinationConnection, sourceConnection, table);
      // The single-table worker takes the spec's bulk select size and delayed-insert flag.
      worker.setBulkSelectSize(this.dbRestoreSpec.getBulkSelectSize());
      worker.setUseDelayedInsert(this.dbRestoreSpec.getUseDelayedInsert());

      workerInt = worker;
    } else {
      throw new IllegalArgumentException("Unsupported database type");
    }
    return workerInt;
  }

  protected DatabaseRestoreStoredProcedureWorker restoreStoredProcedureWorkerFactoryMethod(DatabaseConnection conn, DatabaseStoredProcedure procedure) {
    DatabaseRestoreStoredProcedureWorker workerInt = null;
    if ((procedure instanceof MySQLDatabaseStoredProcedure)) {
      workerInt = new MySQLRestoreStoredProcedureWorker(this.ctx, conn, procedure);
    } else {
      throw new IllegalArgumentException("Unsupported database type");
    }
    return workerInt;
  }

  protected DatabaseRestoreViewWorker restoreViewWorkerFactoryMethod(DatabaseConnection conn, DatabaseView view)
  {
    DatabaseRestoreViewWorker workerInt = null;
    if ((view instanceof MySQLDatabaseView)) {
      workerInt = new MySQLRestoreViewWorker(this.ctx, conn, view);
    } else {
      throw new IllegalArgumentException("Unsupported database type");
    }
    return workerInt;
  }

  /**
   * A relative innodb_data_home_dir (not starting with "/") is resolved under the MySQL data dir,
   * and the result ends with one delimiter. Example: datadir "/var/lib/mysql", setting "innodb"
   * gives "/var/lib/mysql/innodb/".
   */
  private String getInnoDBDataDir()
  {
    String innoDataHomeDir = getConfigurationVar(MYSQL_INNODB_DATA_HOME_DIR);
    if (!innoDataHomeDir.startsWith("/")) {
      innoDataHomeDir = appendToPath(getMySQLDataDir(), innoDataHomeDir);
    }
    return addEndingSlash(innoDataHomeDir);
  }

  /**
   * Same resolution for innodb_log_group_home_dir.
   */
  private String getInnoDBLogDir() {
    String innoLogDir = getConfigurationVar(MYSQL_INNODB_LOG_GROUP_HOME_DIR);
    if (!innoLogDir.startsWith("/")) {
      innoLogDir = appendToPath(getMySQLDataDir(), innoLogDir);
    }
    return addEndingSlash(innoLogDir);
  }

  /**
   * Maps the shared InnoDB data and log files to flat destination names. Each ';'-separated entry
   * of innodb_data_file_path contributes the part before its first ':', renamed ibdata1, ibdata2
   * and so on in order; e.g. "ibdata1:10M;extra:10M:autoextend" maps "extra" to ibdata2.
   */
  private Map<List<String>, List<String>> getInnoDBFiles() {
    long dataFileSize = 0L;

    String innoDBDataFilePath = getConfigurationVar(MYSQL_INNODB_DATA_FILE_PATH);
    long innoLogFiles = Long.parseLong(getConfigurationVar(MYSQL_INNODB_LOG_FILES_IN_GROUP));

    Map filesToRestore = new HashMap();
    // Data files are numbered from 1; the post-increment in the loop advances it per entry.
    int i = 1;
    for (String pathWithSize : innoDBDataFilePath.split(";")) {
      String dataFile = pathWithSize.split(":")[0];
      List sourceFile = tokenizePath(appendToPath(getInnoDBDataDir(), dataFile));
      List destFile = tokenizePath("ibdata" + i++);
      filesToRestore.put(sourceFile, destFile);
    }

    // Log files are numbered from 0 to the configured count minus one and keep their names.
    for (i = 0; i < innoLogFiles; i++) {
      String logFile = "ib_logfile" + i;
      List sourceFile = tokenizePath(appendToPath(getInnoDBLogDir(), logFile));
      List destFile = tokenizePath(logFile);
      filesToRestore.put(sourceFile, destFile);
    }

    return filesToRestore;
  }

  /**
   * An alternate data dir overrides the configured datadir; getMySQLBaseDir applies the same rule
   * to basedir.
   */
  private String getMySQLDataDir() {
    return this.dbRestoreSpec.getAlternateDataDir() != null ? 
      this.dbRestoreSpec.getAlternateDataDir() : 
      getConfigurationVar(MYSQL_DATA_DIR);
  }

  private String getMySQLBaseDir() {
    return this.dbRestoreSpec.getAlternateBaseDir() != null ? 
      this.dbRestoreSpec.getAlternateBaseDir() : 
      getConfigurationVar(MYSQL_BASE_DIR);
  }

  /**
   * True when any selected table's engine is InnoDB, ignoring case; each table is cast to
   * MySQLDatabaseTable.
   */
  protected boolean needToRestoreInnoDB(DatabaseRestoreSpec.DatabaseChildSpec spec)
  {
    Collection restoreTables = null;
    if ((!spec.getRestoreAllTables()) && (!spec.getRestoreAllChildren()))
      restoreTables = spec.getTables();
    else {
      Database database = spec.getDatabase();
      restoreTables = this.dsmd.getTables(database);
    }
    if (!restoreTables.isEmpty()) {
      for (DatabaseTable table : (Collection<DatabaseTable>)restoreTables) {
        if (((MySQLDatabaseTable)table).getEngine().equalsIgnoreCase(MYSQL_ENGINE_INNODB)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * For each selected table the source is the data dir segments plus database name plus file name,
   * the destination just database name and file name. Example: datadir "/var/lib/mysql", database
   * shop, MyISAM table orders maps [var, lib, mysql, shop, orders.MYD] to [shop, orders.MYD],
   * alongside .frm and .MYI. An empty selection yields an empty map.
   */
  protected Map<List<String>, List<String>> getNeededMySQLDataFiles(DatabaseRestoreSpec.DatabaseChildSpec spec) throws InterruptedException {
    Collection restoreTables = null;

    if ((!spec.getRestoreAllTables()) && (!spec.getRestoreAllChildren()))
      restoreTables = spec.getTables();
    else {
      Database database = spec.getDatabase();
      restoreTables = this.dsmd.getTables(database);
    }

    if (!restoreTables.isEmpty()) {
      Map filesToRestore = new HashMap();
      String databaseName = spec.getDatabase().getName();
      for (DatabaseTable table : (Collection<DatabaseTable>)restoreTables) {
        MySQLDatabaseTable mySqltable = (MySQLDatabaseTable)table;
        Collection extensions = new ArrayList();
        extensions.add(EXT_FRM);

        if (mySqltable.getEngine().equalsIgnoreCase(MYSQL_ENGINE_MYISAM)) {
          extensions.add(EXT_MYD);
          extensions.add(EXT_MYI);
        }
        else if ((mySqltable.getEngine().equalsIgnoreCase(MYSQL_ENGINE_INNODB)) && 
          (getConfigurationVar(MYSQL_INNODB_FILE_PER_TABLE).equals("ON"))) {
          extensions.add(EXT_IDB);
        }

        for (String extension : (Collection<String>)extensions) {
          List sourcePath = new ArrayList();
          sourcePath.addAll(tokenizePath(getMySQLDataDir()));
          sourcePath.add(databaseName);
          sourcePath.add(table.getName() + extension);

          List destPath = new ArrayList();
          destPath.add(databaseName);
          destPath.add(table.getName() + extension);

          filesToRestore.put(sourcePath, destPath);
        }

      }

      // Shared InnoDB files join the map as soon as any selected table is InnoDB.
      if ((needToRestoreInnoDB(spec)) && (!this.restoredInnoDB)) {
        Map innoFiles = getInnoDBFiles();
        filesToRestore.putAll(innoFiles);
      }
      return filesToRestore;
    }
    return new HashMap();
  }
}

/*
 * Describes one database restore as serializable data: the disk safe, recovery point and instance
 * to restore from, the databases with the parts of each to restore, settings for a temporary
 * instance, an optional alternate target, and two tuning values. Each database entry is a
 * DatabaseChildSpec whose flags and lists together decide what of it is restored, and
 * restoringAnyTables folds them into one answer. No method checks or combines the outer fields, so
 * whoever reads the spec decides which of them apply.
 */
package com.dalralin.backup.server.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

/**
 * What a database restore restores: databases of an instance in a recovery point, each with all
 * or some of its tables, views and stored procedures, and where they go (the instance's own
 * server, or an alternate host, agent, port and login) through a temporary instance on the agent.
 */
public class DatabaseRestoreSpec implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * One database to restore and which of its children.
	 */
	public static class DatabaseChildSpec implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Every flag starts false and every list starts empty, so a new entry restores nothing of
		 * its database until a flag is set or an item is added.
		 */
		private Database database;
		/**
		 * When true, restoringAnyTables answers true whatever the table flag and table list hold.
		 */
		private boolean restoreAllChildren = false;
		private boolean restoreAllTables = false;
		private boolean restoreAllViews = false;
		private boolean restoreAllStoredProcedures = false;
		/**
		 * The getters hand out these live lists, so callers can add items in place; the setters
		 * keep the list they are given rather than copying it.
		 */
		private List<DatabaseTable> tables = new ArrayList<DatabaseTable>();
		private List<DatabaseView> views = new ArrayList<DatabaseView>();
		private List<DatabaseStoredProcedure> storedProcedures = new ArrayList<DatabaseStoredProcedure>();

		public DatabaseChildSpec() {
		}

		public Database getDatabase() {
			return database;
		}

		public void setDatabase(Database database) {
			this.database = database;
		}

		public boolean getRestoreAllChildren() {
			return restoreAllChildren;
		}

		public void setRestoreAllChildren(boolean restoreAllChildren) {
			this.restoreAllChildren = restoreAllChildren;
		}

		public boolean getRestoreAllTables() {
			return restoreAllTables;
		}

		public void setRestoreAllTables(boolean restoreAllTables) {
			this.restoreAllTables = restoreAllTables;
		}

		public boolean getRestoreAllViews() {
			return restoreAllViews;
		}

		public void setRestoreAllViews(boolean restoreAllViews) {
			this.restoreAllViews = restoreAllViews;
		}

		public boolean getRestoreAllStoredProcedures() {
			return restoreAllStoredProcedures;
		}

		public void setRestoreAllStoredProcedures(boolean restoreAllStoredProcedures) {
			this.restoreAllStoredProcedures = restoreAllStoredProcedures;
		}

		public List<DatabaseTable> getTables() {
			return tables;
		}

		public void setTables(List<DatabaseTable> tables) {
			this.tables = tables;
		}

		public List<DatabaseView> getViews() {
			return views;
		}

		public void setViews(List<DatabaseView> views) {
			this.views = views;
		}

		public List<DatabaseStoredProcedure> getStoredProcedures() {
			return storedProcedures;
		}

		public void setStoredProcedures(List<DatabaseStoredProcedure> storedProcedures) {
			this.storedProcedures = storedProcedures;
		}

		/**
		 * Whether any table of the database is restored.
		 */
		public boolean restoringAnyTables() {
			// Short-circuits left to right, so the list is read only when both flags are false,
			// and a null list set through setTables throws only then. Example: both flags false
			// and one table listed gives true; both flags false and an empty list gives false;
			// restoreAllTables true gives true even with an empty list.
			return restoreAllChildren || restoreAllTables || !tables.isEmpty();
		}
	}

	/**
	 * Together with recoveryPointID this names where the data comes from; both stay null until
	 * set.
	 */
	private DiskSafePointer diskSafePointer;
	private Long recoveryPointID;
	private DatabaseInstance databaseInstance;
	/**
	 * Starts as an empty ArrayList; setDatabases replaces it with the collection given, which is
	 * kept as is.
	 */
	private Collection<DatabaseChildSpec> databases = new ArrayList<DatabaseChildSpec>();
	/**
	 * Left null until set; an Integer rather than an int, so an unset port can be told apart from
	 * zero.
	 */
	private Integer tempInstancePort;
	private String tempFilesPath;
	/**
	 * The alternate fields all start null and are set independently; nothing here requires them to
	 * be set together.
	 */
	private String alternateHostname;
	private Agent alternateAgent;
	private Integer alternatePort;
	private String alternateUsername;
	private String alternatePassword;
	private String alternateBaseDir;
	private String alternateDataDir;
	/**
	 * Defaults to 10000, and useDelayedInsert to false, so a spec built without these setters
	 * still carries values; either setter can also store null.
	 */
	private Long bulkSelectSize = Long.valueOf(10000L);
	private Boolean useDelayedInsert = Boolean.FALSE;

	public DatabaseRestoreSpec() {
	}

	public DiskSafePointer getDiskSafePointer() {
		return diskSafePointer;
	}

	public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}

	public Long getRecoveryPointID() {
		return recoveryPointID;
	}

	public void setRecoveryPointID(Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public DatabaseInstance getDatabaseInstance() {
		return databaseInstance;
	}

	public void setDatabaseInstance(DatabaseInstance databaseInstance) {
		this.databaseInstance = databaseInstance;
	}

	public Collection<DatabaseChildSpec> getDatabases() {
		return databases;
	}

	public void setDatabases(Collection<DatabaseChildSpec> databases) {
		this.databases = databases;
	}

	public Integer getTempInstancePort() {
		return tempInstancePort;
	}

	public void setTempInstancePort(Integer tempInstancePort) {
		this.tempInstancePort = tempInstancePort;
	}

	public String getTempFilesPath() {
		return tempFilesPath;
	}

	public void setTempFilesPath(String tempFilesPath) {
		this.tempFilesPath = tempFilesPath;
	}

	public String getAlternateHostname() {
		return alternateHostname;
	}

	public void setAlternateHostname(String alternateHostname) {
		this.alternateHostname = alternateHostname;
	}

	public Agent getAlternateAgent() {
		return alternateAgent;
	}

	public void setAlternateAgent(Agent alternateAgent) {
		this.alternateAgent = alternateAgent;
	}

	public Integer getAlternatePort() {
		return alternatePort;
	}

	public void setAlternatePort(Integer alternatePort) {
		this.alternatePort = alternatePort;
	}

	public String getAlternateUsername() {
		return alternateUsername;
	}

	public void setAlternateUsername(String alternateUsername) {
		this.alternateUsername = alternateUsername;
	}

	public String getAlternatePassword() {
		return alternatePassword;
	}

	public void setAlternatePassword(String alternatePassword) {
		this.alternatePassword = alternatePassword;
	}

	public String getAlternateBaseDir() {
		return alternateBaseDir;
	}

	public void setAlternateBaseDir(String alternateBaseDir) {
		this.alternateBaseDir = alternateBaseDir;
	}

	public String getAlternateDataDir() {
		return alternateDataDir;
	}

	public void setAlternateDataDir(String alternateDataDir) {
		this.alternateDataDir = alternateDataDir;
	}

	public Long getBulkSelectSize() {
		return bulkSelectSize;
	}

	public void setBulkSelectSize(Long bulkSelectSize) {
		this.bulkSelectSize = bulkSelectSize;
	}

	public Boolean getUseDelayedInsert() {
		return useDelayedInsert;
	}

	public void setUseDelayedInsert(Boolean useDelayedInsert) {
		this.useDelayedInsert = useDelayedInsert;
	}
}

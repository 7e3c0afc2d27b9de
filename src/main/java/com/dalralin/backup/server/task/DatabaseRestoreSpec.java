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

		private Database database;
		private boolean restoreAllChildren = false;
		private boolean restoreAllTables = false;
		private boolean restoreAllViews = false;
		private boolean restoreAllStoredProcedures = false;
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

		public boolean getRestoreAllViews() {
			return restoreAllViews;
		}

		public boolean getRestoreAllStoredProcedures() {
			return restoreAllStoredProcedures;
		}

		public List<DatabaseTable> getTables() {
			return tables;
		}

		public List<DatabaseView> getViews() {
			return views;
		}

		public List<DatabaseStoredProcedure> getStoredProcedures() {
			return storedProcedures;
		}

		/**
		 * Whether any table of the database is restored.
		 */
		public boolean restoringAnyTables() {
			return restoreAllChildren || restoreAllTables || !tables.isEmpty();
		}
	}

	private DiskSafePointer diskSafePointer;
	private Long recoveryPointID;
	private DatabaseInstance databaseInstance;
	private Collection<DatabaseChildSpec> databases = new ArrayList<DatabaseChildSpec>();
	private Integer tempInstancePort;
	private String tempFilesPath;
	private String alternateHostname;
	private Agent alternateAgent;
	private Integer alternatePort;
	private String alternateUsername;
	private String alternatePassword;
	private String alternateBaseDir;
	private String alternateDataDir;
	private Long bulkSelectSize = Long.valueOf(10000L);
	private Boolean useDelayedInsert = Boolean.FALSE;

	public DatabaseRestoreSpec() {
	}

	public DiskSafePointer getDiskSafePointer() {
		return diskSafePointer;
	}

	public Long getRecoveryPointID() {
		return recoveryPointID;
	}

	public DatabaseInstance getDatabaseInstance() {
		return databaseInstance;
	}

	public Collection<DatabaseChildSpec> getDatabases() {
		return databases;
	}

	public Integer getTempInstancePort() {
		return tempInstancePort;
	}

	public String getTempFilesPath() {
		return tempFilesPath;
	}

	public String getAlternateHostname() {
		return alternateHostname;
	}

	public Agent getAlternateAgent() {
		return alternateAgent;
	}

	public Integer getAlternatePort() {
		return alternatePort;
	}

	public String getAlternateUsername() {
		return alternateUsername;
	}

	public String getAlternatePassword() {
		return alternatePassword;
	}

	public String getAlternateBaseDir() {
		return alternateBaseDir;
	}

	public String getAlternateDataDir() {
		return alternateDataDir;
	}

	public Long getBulkSelectSize() {
		return bulkSelectSize;
	}

	public Boolean getUseDelayedInsert() {
		return useDelayedInsert;
	}
}

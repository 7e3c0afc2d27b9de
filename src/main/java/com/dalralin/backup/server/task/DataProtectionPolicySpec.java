/*
 * Holds a data protection policy's settings as one Serializable value: a recovery point limit and
 * rotation type, flags for MD5, VSS writers and known disk safes, who last edited it and when, the
 * database instances, and file exclusions. It is a plain bean, so every setting is read and
 * written through its getters and setters.
 */
package com.dalralin.backup.server.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.om.entity.User;

/**
 * What a data protection policy does, kept in its task instance's data: how many recovery points
 * it keeps, how it replicates, what it excludes and which database instances it discovers.
 */
public class DataProtectionPolicySpec implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * COUNT_BASED is the only rotation type, and it is the default.
	 */
	public enum RecoveryPointRotationType {
		COUNT_BASED
	}

	/**
	 * Null until set, since no default is given.
	 */
	private Integer recoveryPointLimit;
	/**
	 * The Boolean flags start as FALSE rather than null, so they read as false unless a caller
	 * sets them to null.
	 */
	private Boolean forceMD5 = Boolean.FALSE;
	private Boolean skipAllVSSWriters = Boolean.FALSE;
	private Boolean excludeKnownDiskSafes = Boolean.FALSE;
	private RecoveryPointRotationType recoveryPointRotationType = RecoveryPointRotationType.COUNT_BASED;
	private Date lastEdited;
	/**
	 * Holds a whole User object, so a serialized spec keeps its own copy of that user as it was
	 * when the spec was written.
	 */
	private User lastEditedBy;
	/**
	 * The lists and the selection model start empty rather than null, so callers can add to them
	 * directly.
	 */
	private List<DatabaseInstanceSpec> databaseInstances = new ArrayList<DatabaseInstanceSpec>();
	private FileBrowserSelectionModel fileAndFolderExcludes = new FileBrowserSelectionModel();
	private List<FileExclusion> advancedExcludes = new ArrayList<FileExclusion>();

	public DataProtectionPolicySpec() {
	}

	public Integer getRecoveryPointLimit() {
		return recoveryPointLimit;
	}

	public void setRecoveryPointLimit(Integer recoveryPointLimit) {
		this.recoveryPointLimit = recoveryPointLimit;
	}

	public Boolean getForceMD5() {
		return forceMD5;
	}

	public void setForceMD5(Boolean forceMD5) {
		this.forceMD5 = forceMD5;
	}

	public Boolean getSkipAllVSSWriters() {
		return skipAllVSSWriters;
	}

	public void setSkipAllVSSWriters(Boolean skipAllVSSWriters) {
		this.skipAllVSSWriters = skipAllVSSWriters;
	}

	public Boolean getExcludeKnownDiskSafes() {
		return excludeKnownDiskSafes;
	}

	public void setExcludeKnownDiskSafes(Boolean excludeKnownDiskSafes) {
		this.excludeKnownDiskSafes = excludeKnownDiskSafes;
	}

	public void setRecoveryPointRotationType(RecoveryPointRotationType recoveryPointRotationType) {
		this.recoveryPointRotationType = recoveryPointRotationType;
	}

	public void setLastEdited(Date lastEdited) {
		this.lastEdited = lastEdited;
	}

	public void setLastEditedBy(User lastEditedBy) {
		this.lastEditedBy = lastEditedBy;
	}

	public List<DatabaseInstanceSpec> getDatabaseInstances() {
		return databaseInstances;
	}

	public void setDatabaseInstances(List<DatabaseInstanceSpec> databaseInstances) {
		// Keeps the given list itself, so later changes to it through the caller's reference show
		// up in this spec.
		this.databaseInstances = databaseInstances;
	}

	public FileBrowserSelectionModel getFileAndFolderExcludes() {
		return fileAndFolderExcludes;
	}

	public void setFileAndFolderExcludes(FileBrowserSelectionModel fileAndFolderExcludes) {
		this.fileAndFolderExcludes = fileAndFolderExcludes;
	}

	public List<FileExclusion> getAdvancedExcludes() {
		return advancedExcludes;
	}

	public void setAdvancedExcludes(List<FileExclusion> advancedExcludes) {
		this.advancedExcludes = advancedExcludes;
	}
}

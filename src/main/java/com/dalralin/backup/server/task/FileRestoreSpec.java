/*
 * Holds the settings of one file restore as serializable data: the recovery point, a base path,
 * where the files go, whether existing files are overwritten and NTFS access lists restored,
 * whether to estimate the size first, the target's OS, and the map of source to destination paths.
 * FileRestoreTask reads it, sets windows from the agent it connects to, and hands it to the
 * estimate and restore workers.
 */
package com.dalralin.backup.server.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a file restore restores: the files of a recovery point (each source path, as its tokens,
 * to its destination path) and where and how they are written on the agent.
 */
public class FileRestoreSpec implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty string rather than null.
	 */
	private String basePath = "";
	private Long recoveryPointID;
	/**
	 * The flag and alternateLocation are set separately, so a location may be present while the
	 * flag is false.
	 */
	private boolean useAlternateLocation = false;
	private String alternateLocation;
	private boolean overWriteExisting = false;
	private boolean restoringNTFSSACLs = false;
	private boolean restoringNTFSDACLs = false;
	private boolean estimateRestoreSize = false;
	/**
	 * Whatever is stored here is overwritten by FileRestoreTask from the agent's OS flags after it
	 * connects.
	 */
	private boolean windows = false;
	/**
	 * HashMap compares list keys element by element, so two token lists with the same tokens in
	 * the same order are one key; changing a key list after it is put makes its entry unreachable
	 * by lookup.
	 */
	private Map<List<String>, List<String>> sourceToDestPaths = new HashMap<List<String>, List<String>>();

	public FileRestoreSpec() {
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public Long getRecoveryPointID() {
		return recoveryPointID;
	}

	public void setRecoveryPointID(Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public boolean getUseAlternateLocation() {
		return useAlternateLocation;
	}

	public void setUseAlternateLocation(boolean useAlternateLocation) {
		this.useAlternateLocation = useAlternateLocation;
	}

	public String getAlternateLocation() {
		return alternateLocation;
	}

	public void setAlternateLocation(String alternateLocation) {
		this.alternateLocation = alternateLocation;
	}

	public boolean getOverWriteExisting() {
		return overWriteExisting;
	}

	public void setOverWriteExisting(boolean overWriteExisting) {
		this.overWriteExisting = overWriteExisting;
	}

	public boolean getRestoringNTFSSACLs() {
		return restoringNTFSSACLs;
	}

	public void setRestoringNTFSSACLs(boolean restoringNTFSSACLs) {
		this.restoringNTFSSACLs = restoringNTFSSACLs;
	}

	public boolean getRestoringNTFSDACLs() {
		return restoringNTFSDACLs;
	}

	public void setRestoringNTFSDACLs(boolean restoringNTFSDACLs) {
		this.restoringNTFSDACLs = restoringNTFSDACLs;
	}

	public boolean getEstimateRestoreSize() {
		return estimateRestoreSize;
	}

	public void setEstimateRestoreSize(boolean estimateRestoreSize) {
		this.estimateRestoreSize = estimateRestoreSize;
	}

	public boolean getWindows() {
		return windows;
	}

	public void setWindows(boolean windows) {
		this.windows = windows;
	}

	public Map<List<String>, List<String>> getSourceToDestPaths() {
		return sourceToDestPaths;
	}

	public void setSourceToDestPaths(Map<List<String>, List<String>> sourceToDestPaths) {
		this.sourceToDestPaths = sourceToDestPaths;
	}
}

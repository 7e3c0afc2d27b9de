/*
 * Carries the settings for backing up one device into a recovery point: where the disk safe is and
 * its compression and encryption, the network session key and encryption flag, what to exclude,
 * what was last recorded of the device, its disk and its file system, plus its database instances
 * and the backup type. It is a plain holder with no checks or logic, and unlike the task spec
 * classes it is not Serializable, so Java serialization cannot write it.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

import java.util.List;

/**
 * What the backup of one device into a recovery point needs to know.
 */
public class AgentBackupSpec
{
	private DiskSafePointer diskSafePointer;
	private String diskSafePath;
	/**
	 * Primitive fields default to 0 and false; nothing limits the level's range here.
	 */
	private int compressionLevel;
	private CompressionType compressionType;
	private EncryptionType encryptionType;
	private Long recoveryPointID;
	private boolean seed;
	/**
	 * The array is kept as given, not copied, so a caller that changes it afterwards changes it
	 * here too.
	 */
	private byte[] lastSessionKey;
	private boolean encryptNet;
	private Boolean forceMD5;
	/**
	 * Boxed Booleans start null, so an unset option can be told apart from false; callers must
	 * allow for null before unboxing the value from getForceMD5.
	 */
	private Boolean skipAllVSSWriters;
	private Boolean excludeKnownDiskSafes;
	/**
	 * Kept by reference, like the other lists, and null until set.
	 */
	private List<FileExclusion> exclusions;
	/**
	 * This is the device id that AgentBackupRequestWorker sends in its request.
	 */
	private String deviceID;
	/**
	 * lastDevicePath, lastDeviceSize, lastDiskInfo and lastFileSystemProperties all start null,
	 * and lastDeviceSize, as a Long, must be checked for null before unboxing.
	 */
	private String lastDevicePath;
	private Long lastDeviceSize;
	private Device.DeviceType deviceType;
	private Device.ContentType contentType;
	private DiskInfo lastDiskInfo;
	private FileSystemProperties lastFileSystemProperties;
	private List<InstanceDiscovery> databaseInstances;
	private RecoveryPointMembership.BackupType backupType;

	public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}

	public void setDiskSafePath(String diskSafePath) {
		this.diskSafePath = diskSafePath;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public void setCompressionType(CompressionType compressionType) {
		this.compressionType = compressionType;
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	public void setRecoveryPointID(Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public boolean getSeed() {
		return seed;
	}

	public void setSeed(boolean seed) {
		this.seed = seed;
	}

	public void setLastSessionKey(byte[] lastSessionKey) {
		this.lastSessionKey = lastSessionKey;
	}

	public void setEncryptNet(boolean encryptNet) {
		this.encryptNet = encryptNet;
	}

	public Boolean getForceMD5() {
		return forceMD5;
	}

	public void setForceMD5(Boolean forceMD5) {
		this.forceMD5 = forceMD5;
	}

	public void setSkipAllVSSWriters(Boolean skipAllVSSWriters) {
		this.skipAllVSSWriters = skipAllVSSWriters;
	}

	public void setExcludeKnownDiskSafes(Boolean excludeKnownDiskSafes) {
		this.excludeKnownDiskSafes = excludeKnownDiskSafes;
	}

	public void setExclusions(List<FileExclusion> exclusions) {
		this.exclusions = exclusions;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getLastDevicePath() {
		return lastDevicePath;
	}

	public void setLastDevicePath(String lastDevicePath) {
		this.lastDevicePath = lastDevicePath;
	}

	public Long getLastDeviceSize() {
		return lastDeviceSize;
	}

	public void setLastDeviceSize(Long lastDeviceSize) {
		this.lastDeviceSize = lastDeviceSize;
	}

	public Device.DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Device.DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public Device.ContentType getContentType() {
		return contentType;
	}

	public void setContentType(Device.ContentType contentType) {
		this.contentType = contentType;
	}

	public DiskInfo getLastDiskInfo() {
		return lastDiskInfo;
	}

	public void setLastDiskInfo(DiskInfo lastDiskInfo) {
		this.lastDiskInfo = lastDiskInfo;
	}

	public FileSystemProperties getLastFileSystemProperties() {
		return lastFileSystemProperties;
	}

	public void setLastFileSystemProperties(FileSystemProperties lastFileSystemProperties) {
		this.lastFileSystemProperties = lastFileSystemProperties;
	}

	public List<InstanceDiscovery> getDatabaseInstances() {
		return databaseInstances;
	}

	public void setDatabaseInstances(List<InstanceDiscovery> databaseInstances) {
		this.databaseInstances = databaseInstances;
	}

	public RecoveryPointMembership.BackupType getBackupType() {
		return backupType;
	}

	public void setBackupType(RecoveryPointMembership.BackupType backupType) {
		this.backupType = backupType;
	}
}

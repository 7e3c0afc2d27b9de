/*
 * Carries a disk safe's details as a serializable bean that is filled through setters. Its fields
 * fall into two groups: those of the disk safe's pointer (agent, volume, description, id,
 * location) and those read from its metadata (recovery points, devices, encryption and compression
 * settings, size and size statistics). No field is primitive, so each starts null until its setter
 * is called, and no getter supplies a default. Null therefore stands for a value that was never
 * filled in.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;
import java.util.List;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * A disk safe as the user sees it: its pointer's agent, volume, description and location, and,
 * when it is open, what its metadata says (recovery points, devices, encryption, compression,
 * size).
 */
public class DiskSafeData implements Serializable {
	private static final long serialVersionUID = 1L;

	private Agent agent;
	private Volume volume;
	private String description;
	private UUID id;
	private String location;
	/**
	 * Three states: null when never set, otherwise whether the disk safe is open.
	 */
	private Boolean open;
	private Long recoveryPointCount;
	private Integer deviceCount;
	private EncryptionType encryptionType;
	private CompressionType compressionType;
	/**
	 * Stored and returned as the same array, never copied, so a change to the bytes by any holder
	 * is seen by all.
	 */
	private byte[] encryptedKey;
	private Integer compressionLevel;
	private Long size;
	/**
	 * The list is kept by reference, exactly as given to the setter.
	 */
	private List<Device> storedDevices;
	private Boolean backupAllDevices;
	private DiskSafeSizeStats diskSafeSizeStats;

	/**
	 * The no-argument constructor leaves every field null; the bean is built only through its
	 * setters.
	 */
	public DiskSafeData() {
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public Volume getVolume() {
		return volume;
	}

	public void setVolume(Volume volume) {
		this.volume = volume;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Boolean getOpen() {
		return open;
	}

	public void setOpen(Boolean open) {
		this.open = open;
	}

	public Long getRecoveryPointCount() {
		return recoveryPointCount;
	}

	public void setRecoveryPointCount(Long recoveryPointCount) {
		this.recoveryPointCount = recoveryPointCount;
	}

	public Integer getDeviceCount() {
		return deviceCount;
	}

	public void setDeviceCount(Integer deviceCount) {
		this.deviceCount = deviceCount;
	}

	public EncryptionType getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	public CompressionType getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(CompressionType compressionType) {
		this.compressionType = compressionType;
	}

	public byte[] getEncryptedKey() {
		return encryptedKey;
	}

	public void setEncryptedKey(byte[] encryptedKey) {
		this.encryptedKey = encryptedKey;
	}

	public Integer getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(Integer compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public List<Device> getStoredDevices() {
		return storedDevices;
	}

	public void setStoredDevices(List<Device> storedDevices) {
		this.storedDevices = storedDevices;
	}

	public Boolean getBackupAllDevices() {
		return backupAllDevices;
	}

	public void setBackupAllDevices(Boolean backupAllDevices) {
		this.backupAllDevices = backupAllDevices;
	}

	public DiskSafeSizeStats getDiskSafeSizeStats() {
		return diskSafeSizeStats;
	}

	public void setDiskSafeSizeStats(DiskSafeSizeStats diskSafeSizeStats) {
		this.diskSafeSizeStats = diskSafeSizeStats;
	}
}

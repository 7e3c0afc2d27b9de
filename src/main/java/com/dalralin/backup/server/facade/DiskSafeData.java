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
	private Boolean open;
	private Long recoveryPointCount;
	private Integer deviceCount;
	private EncryptionType encryptionType;
	private CompressionType compressionType;
	private byte[] encryptedKey;
	private Integer compressionLevel;
	private Long size;
	private List<Device> storedDevices;
	private Boolean backupAllDevices;
	private DiskSafeSizeStats diskSafeSizeStats;

	public DiskSafeData() {
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public void setVolume(Volume volume) {
		this.volume = volume;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setOpen(Boolean open) {
		this.open = open;
	}

	public void setRecoveryPointCount(Long recoveryPointCount) {
		this.recoveryPointCount = recoveryPointCount;
	}

	public void setDeviceCount(Integer deviceCount) {
		this.deviceCount = deviceCount;
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	public void setCompressionType(CompressionType compressionType) {
		this.compressionType = compressionType;
	}

	public void setEncryptedKey(byte[] encryptedKey) {
		this.encryptedKey = encryptedKey;
	}

	public void setCompressionLevel(Integer compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public void setStoredDevices(List<Device> storedDevices) {
		this.storedDevices = storedDevices;
	}

	public void setBackupAllDevices(Boolean backupAllDevices) {
		this.backupAllDevices = backupAllDevices;
	}

	public void setDiskSafeSizeStats(DiskSafeSizeStats diskSafeSizeStats) {
		this.diskSafeSizeStats = diskSafeSizeStats;
	}
}

/*
 * Stores one device known to a disk safe as a JPA entity keyed by its unique ID. It records its
 * type and content type plus what was last seen of it: path, size, disk details and file system
 * properties. It is linked to its recovery point memberships from the membership side.
 * RecoveryPoint.startAddMember creates or updates it on every backup, and removal only flips its
 * state so the row and its history remain.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * A device of the protected machine that a disk safe knows, by the content id the agent gives it,
 * with what was last seen of it. A removed device stays as a row, marked removed.
 */
@Entity
public class Device implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum DeviceType {
		DISK, VOLUME, UNKNOWN
	}

	public enum ContentType {
		EXT3, NTFS, REISERFS, GPT, MBR, UNKNOWN
	}

	public enum DeviceState {
		ACTIVE, REMOVED
	}

	/**
	 * Primary key as given by the agent; findDevice and startAddMember look devices up by it, and
	 * equals and hashCode use only it.
	 */
	@Id
	private String uniqueID;

	/**
	 * New devices start enabled and ACTIVE; the defaults apply to objects built in code before any
	 * row is stored.
	 */
	@Column
	private boolean enabled = true;

	@Column
	private DeviceType deviceType;

	@Column
	private ContentType contentType;

	/**
	 * setRemoved changes only this field, so getNonremovedDevices must filter on it to hide
	 * removed devices.
	 */
	@Column
	private DeviceState state = DeviceState.ACTIVE;

	@Column(length = 4096)
	private String lastDevicePath;

	@Column
	private Long lastDeviceSize;

	/**
	 * PERSIST and MERGE cascade, so merging a device also stores a DiskInfo that is new;
	 * many-to-one lets several devices refer to one row.
	 */
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	private DiskInfo lastDiskInfo;

	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	private FileSystemProperties lastFileSystemProperties;

	/**
	 * The membership's device field owns this link, so adding to this list alone stores nothing.
	 */
	@OneToMany(mappedBy = "device")
	private List<RecoveryPointMembership> recoveryPointMemberships = new ArrayList<RecoveryPointMembership>();

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public DeviceState getState() {
		return state;
	}

	public void setState(DeviceState state) {
		this.state = state;
	}

	public void setRemoved() {
		state = DeviceState.REMOVED;
	}

	/**
	 * A null or UNKNOWN content type counts as neither a file system nor a partition table.
	 */
	public boolean isFileSystemContentType() {
		return contentType == ContentType.EXT3 || contentType == ContentType.NTFS || contentType == ContentType.REISERFS;
	}

	public boolean isPartitionTableContentType() {
		return contentType == ContentType.GPT || contentType == ContentType.MBR;
	}

	/** True when the device's file system was last seen mounted somewhere. */
	public boolean isMounted() {
		// False when there are no file system properties or their mount point set is empty.
		return lastFileSystemProperties != null && !lastFileSystemProperties.getMountPoints().isEmpty();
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

	public List<RecoveryPointMembership> getRecoveryPointMemberships() {
		return recoveryPointMemberships;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only by a non-null unique ID: a device without an ID is unequal even to itself,
		// and hashes to 0.
		return o instanceof Device && uniqueID != null && uniqueID.equals(((Device) o).uniqueID);
	}

	@Override
	public int hashCode() {
		return uniqueID == null ? 0 : uniqueID.hashCode();
	}
}

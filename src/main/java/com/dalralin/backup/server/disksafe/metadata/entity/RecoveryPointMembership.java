/*
 * Persists one device's membership in one recovery point as a row linking a RecoveryPoint and a
 * Device. The public constructor copies the device's unique ID and content type and takes its
 * latest FileSystemProperties, so the row records the device as it stood when the membership was
 * built. The state starts as INCOMPLETE and changes only through setState. The session key and the
 * database instances are supplied later through their setters.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import com.dalralin.backup.server.disksafe.metadata.entity.Device.ContentType;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;

/**
 * One device backed up in a recovery point: which recovery point of the device's block store holds
 * its blocks, how it was backed up, its content and file system then and the databases found on it.
 */
@Entity
public class RecoveryPointMembership implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum MemberState {
		INCOMPLETE, COMPLETE, DELETING, DELETED, REMOVED
	}

	/**
	 * Also mapped by ordinal, so the order of these constants is part of the stored format.
	 */
	public enum BackupType {
		SEED, CHANGE_TRACKING, CHECKSUM
	}

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private RecoveryPoint recoveryPoint;

	@ManyToOne
	private Device device;

	@Column
	private String uniqueID;

	@Column
	private MemberState state = MemberState.INCOMPLETE;

	@Column
	private BackupType backupType;

	@Column
	private long blockStoreRPID;

	@Column
	private ContentType contentType;

	/**
	 * PERSIST and MERGE cascade but REMOVE does not, so deleting a membership leaves the
	 * properties row, which other memberships may reference, in place.
	 */
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	private FileSystemProperties fileSystemProperties;

	@Column
	private byte[] sessionKey;

	/**
	 * Cascade ALL, with the foreign key membershipID on the instance rows: saving or deleting the
	 * membership does the same to its instances.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "membershipID")
	private List<DatabaseInstance> databaseInstances = new ArrayList<DatabaseInstance>();

	protected RecoveryPointMembership() {
	}

	/**
	 * The device is dereferenced three times, so a null device throws NullPointerException; the
	 * state keeps its INCOMPLETE default.
	 */
	public RecoveryPointMembership(RecoveryPoint recoveryPoint, Device device, BackupType backupType, long blockStoreRPID) {
		this.recoveryPoint = recoveryPoint;
		this.device = device;
		this.uniqueID = device.getUniqueID();
		this.backupType = backupType;
		this.blockStoreRPID = blockStoreRPID;
		this.contentType = device.getContentType();
		this.fileSystemProperties = device.getLastFileSystemProperties();
	}

	public Long getId() {
		return id;
	}

	public RecoveryPoint getRecoveryPoint() {
		return recoveryPoint;
	}

	/** The content id of the device. */
	public String getUniqueID() {
		return uniqueID;
	}

	public MemberState getState() {
		return state;
	}

	public void setState(MemberState state) {
		this.state = state;
	}

	public BackupType getBackupType() {
		return backupType;
	}

	public long getBlockStoreRPID() {
		return blockStoreRPID;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public FileSystemProperties getFileSystemProperties() {
		return fileSystemProperties;
	}

	public byte[] getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
	}

	public List<DatabaseInstance> getDatabaseInstances() {
		return databaseInstances;
	}

	public void setDatabaseInstances(List<DatabaseInstance> databaseInstances) {
		this.databaseInstances = databaseInstances;
	}
}

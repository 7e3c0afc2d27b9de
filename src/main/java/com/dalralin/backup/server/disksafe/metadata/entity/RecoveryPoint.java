/*
 * Holds one recovery point of a disk safe as a JPA entity and also serves as the handle that reads
 * and writes it once opened. The opener sets its database context and read/write lock and takes a
 * lock; every database step goes through context(), which fails after close(). A device backup
 * runs in two calls: startAddMember opens or makes the device's block store, adds a block store
 * recovery point and records the membership, and finishAddNewMember completes it. Browsing lays
 * the devices out by mount point: the top level lists mount points, and a path below them is read
 * from the file system of the device whose mount point begins it.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import javax.crypto.Cipher;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Query;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import mazz.i18n.annotation.I18NMessage;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreId;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreManager;
import com.dalralin.backup.server.disksafe.blockstore.BlockStores;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPoint2;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.metadata.BlockWriter;
import com.dalralin.backup.server.disksafe.metadata.DBContext;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device.ContentType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device.DeviceType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.BackupType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.MemberState;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePtr;

/**
 * A point in time of the protected machine: the devices backed up into it (its memberships), each
 * kept as a recovery point of the device's block store. It is opened through DiskSafeMetaData,
 * which gives it its database context and its read or write lock; {@link #close()} releases both.
 */
@Entity
public class RecoveryPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * BACKINGUP and DELETING are passing states that clearInProcess turns back into AVAILABLE;
	 * LOCKED and DELETED it leaves alone.
	 */
	public enum RecoveryPointState {
		BACKINGUP, AVAILABLE, LOCKED, DELETING, DELETED
	}

	public enum OSType {
		LINUX("/"), WINDOWS("\\"), UNKNOWN("/");

		private final String pathSeparator;

		private OSType(String pathSeparator) {
			this.pathSeparator = pathSeparator;
		}

		public String getPathSeparator() {
			return pathSeparator;
		}
	}

	@I18NMessage("Recovery point {0} has no device mounted at {1}")
	public static final String NO_SUCH_PATH = "Errors.Metadata.recovery-point-has-no-such-path";

	@I18NMessage("Could not read the file system of device {0} in recovery point {1}")
	public static final String COULD_NOT_READ_FILE_SYSTEM = "Errors.Metadata.could-not-read-file-system";

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Set when the object is built, which createRecoveryPoint does just before persisting it.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdOnTimestamp = new Date();

	@Column
	private RecoveryPointState state;

	@Column
	private OSType osType;

	@Column
	private EncryptionType encType;

	@Column
	private byte[] encryptedKey;

	@Column
	private CompressionType compressionType;

	/**
	 * CascadeType.ALL carries merges and removals of this point to its memberships; the
	 * membership's recoveryPoint field owns the link.
	 */
	@OneToMany(mappedBy = "recoveryPoint", cascade = CascadeType.ALL)
	private List<RecoveryPointMembership> recoveryPointMemberships = new ArrayList<RecoveryPointMembership>();

	/**
	 * The transient fields hold the open session's context, lock and cipher; they are never stored
	 * and are empty in a point just loaded, so it must be opened before use.
	 */
	@Transient
	private transient DBContext dbContext;

	@Transient
	private transient ReadWriteLock rwLock;

	/**
	 * Whichever lock lockForReading or lockForWriting took, kept so close() releases exactly that
	 * one.
	 */
	@Transient
	private transient Lock heldLock;

	@Transient
	private transient Cipher cipher;

	// ************************* paths *************************

	/** Splits a path at its separators ("/" and "\"), leaving out empty names. */
	public static List<String> tokenizePath(String path) {
		List<String> tokens = new ArrayList<String>();
		if (path != null) {
			// Splits on either separator and drops the empty tokens left by leading, trailing or
			// doubled ones: "\srv//data/" gives [srv, data], while null or "/" give an empty list.
			for (String token : path.split("[/\\\\]")) {
				if (token.length() > 0) {
					tokens.add(token);
				}
			}
		}
		return tokens;
	}

	// ************************* opening and locking *************************

	public void setDbContext(DBContext dbContext) {
		this.dbContext = dbContext;
	}

	public void setRwLock(ReadWriteLock rwLock) {
		this.rwLock = rwLock;
	}

	public void setCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	public void lockForReading() {
		// Needs setRwLock first; the caller blocks here until the lock is free, readers sharing it
		// and a writer excluding everyone else.
		heldLock = rwLock.readLock();
		heldLock.lock();
	}

	public void lockForWriting() {
		heldLock = rwLock.writeLock();
		heldLock.lock();
	}

	/** Releases the recovery point's lock; it must be opened again to be used. */
	public void close() {
		// Only a held lock is released, so a second close() unlocks nothing; clearing dbContext
		// makes any later database call fail in context().
		if (heldLock != null) {
			heldLock.unlock();
			heldLock = null;
		}
		dbContext = null;
	}

	private DBContext context() {
		// Thrown for a point never opened or already closed, before any database work starts.
		if (dbContext == null) {
			throw new IllegalStateException("Recovery point is not open");
		}
		return dbContext;
	}

	private void commit(EntityTransaction txn, boolean success) {
		// A transaction that already ended is neither committed nor rolled back, and the
		// checkpoint runs in every case once the outcome is settled.
		if (txn.isActive()) {
			if (success) {
				txn.commit();
			} else {
				txn.rollback();
			}
		}
		context().checkPointDatabase();
	}

	// ************************* state *************************

	public Long getId() {
		return id;
	}

	public Date getCreatedOnTimestamp() {
		return createdOnTimestamp;
	}

	public RecoveryPointState getState() {
		return state;
	}

	public void setState(RecoveryPointState state) {
		this.state = state;
	}

	public OSType getOsType() {
		return osType;
	}

	public void setOsType(OSType osType) {
		this.osType = osType;
	}

	public void setEncType(EncryptionType encType) {
		this.encType = encType;
	}

	public void setEncryptedKey(byte[] encryptedKey) {
		this.encryptedKey = encryptedKey;
	}

	public CompressionType getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(CompressionType compressionType) {
		this.compressionType = compressionType;
	}

	public List<RecoveryPointMembership> getRecoveryPointMemberships() {
		return recoveryPointMemberships;
	}

	public boolean hasMembership() {
		return !recoveryPointMemberships.isEmpty();
	}

	/** A recovery point left backing up or deleting becomes available again. */
	public void clearInProcess() {
		// LOCKED and DELETED are kept. The change is only in memory until save() merges it.
		if (state == RecoveryPointState.BACKINGUP || state == RecoveryPointState.DELETING) {
			state = RecoveryPointState.AVAILABLE;
		}
	}

	/** The backup into the recovery point is over; {@link #save()} stores that. */
	public void backupFinished() {
		state = RecoveryPointState.AVAILABLE;
	}

	public void save() throws MetaDataException {
		EntityManager em = context().getEm();
		EntityTransaction txn = em.getTransaction();
		boolean success = false;
		txn.begin();
		try {
			// merge copies this object's fields onto the stored row, and the cascade carries its
			// memberships along.
			em.merge(this);
			success = true;
		} finally {
			// A throwing merge leaves success false, so the transaction is rolled back before the
			// exception goes on.
			commit(txn, success);
		}
	}

	/** Keeps an available recovery point from being merged away. */
	public void setAsLocked() {
		changeState(RecoveryPointState.AVAILABLE, RecoveryPointState.LOCKED);
	}

	public void setAsUnlocked() {
		changeState(RecoveryPointState.LOCKED, RecoveryPointState.AVAILABLE);
	}

	private void changeState(RecoveryPointState from, RecoveryPointState to) {
		EntityManager em = context().getEm();
		EntityTransaction txn = em.getTransaction();
		boolean success = false;
		txn.begin();
		try {
			// A state other than from is left as it is and the empty transaction still commits,
			// with no error to the caller; setAsLocked on a DELETING point does nothing.
			if (state == from) {
				state = to;
				em.merge(this);
			}
			success = true;
		} finally {
			commit(txn, success);
		}
	}

	// ************************* devices *************************

	private RecoveryPointMembership findMembership(String deviceID) {
		// Searches only this object's in-memory list, so a membership added by startAddMember on
		// this instance is found without a query; the first with a matching device ID wins.
		for (RecoveryPointMembership membership : recoveryPointMemberships) {
			if (membership.getUniqueID().equals(deviceID)) {
				return membership;
			}
		}
		return null;
	}

	/** The device's newest complete membership in an older recovery point, null if none. */
	private RecoveryPointMembership findLastCompleteMembership(String deviceID) {
		// Only points with a smaller id are searched, newest first, and setMaxResults(1) keeps
		// just that one: with complete memberships in points 3 and 7 and this point 9, it returns
		// the one in 7.
		Query query = context().getEm().createQuery(
				"FROM RecoveryPointMembership AS x WHERE x.uniqueID = ? AND x.state = ? AND x.recoveryPoint.id < ? ORDER BY x.recoveryPoint.id DESC");
		query.setParameter(1, deviceID);
		query.setParameter(2, MemberState.COMPLETE);
		query.setParameter(3, id);
		query.setMaxResults(1);
		List<?> result = query.getResultList();
		return result.isEmpty() ? null : (RecoveryPointMembership) result.get(0);
	}

	private BlockStoreId getBlockStoreId(String deviceID) {
		return new BlockStoreId(context().getDiskSafePath(), deviceID);
	}

	/** True when the device has no earlier backup to build on, so all its blocks must be sent. */
	public boolean wouldNewDeviceBeSeed(String deviceID) {
		// Either check alone forces a seed: a complete earlier membership whose block store file
		// is gone still has nothing to build on.
		return findLastCompleteMembership(deviceID) == null || !BlockStores.getFileForBlockStore(getBlockStoreId(deviceID)).exists();
	}

	/** The session key of the device's last complete backup, null if none. */
	public byte[] getLastSessionKey(String deviceID) {
		RecoveryPointMembership last = findLastCompleteMembership(deviceID);
		return last == null ? null : last.getSessionKey();
	}

	/**
	 * Reads the device's last complete backup, null when it has none. The reader must be closed.
	 */
	public RecoveryPointReader getLastRecoveryPointReader(String deviceID, Cipher cipher) throws BlockStoreException {
		RecoveryPointMembership last = findLastCompleteMembership(deviceID);
		BlockStoreId bsID = getBlockStoreId(deviceID);
		if (last == null || !BlockStores.getFileForBlockStore(bsID).exists()) {
			return null;
		}
		// On success the borrowed block store passes into the reader and is not returned here; a
		// failed openRecoveryPoint returns it before rethrowing.
		BlockStoreManager manager = BlockStores.getInstance();
		BlockStore bs = manager.getBlockStore(bsID);
		try {
			return new RecoveryPointReader(manager, bsID, bs, bs.openRecoveryPoint(last.getBlockStoreRPID(), cipher));
		} catch (BlockStoreException e) {
			manager.returnBlockStore(bsID, bs);
			throw e;
		}
	}

	/**
	 * Starts the backup of a device into this recovery point: opens (or makes) the device's block
	 * store, adds a recovery point to it and records the membership with the device's details and
	 * the databases found on it. The returned writer takes the blocks; {@link #finishAddNewMember}
	 * ends it.
	 */
	public BlockWriter startAddMember(String deviceID, DeviceType deviceType, ContentType contentType, long deviceSize,
			String devicePath, DiskInfo diskInfo, FileSystemProperties fsProps, BackupType backupType,
			List<DatabaseInstance> databaseInstances) throws BlockStoreException {
		BlockStoreId bsID = getBlockStoreId(deviceID);
		BlockStoreManager manager = BlockStores.getInstance();
		// Block size comes from the file system, else the disk's sector size, else 512; the block
		// count from the file system, else the device size divided by that block size. With no
		// file system and 4096-byte sectors, a 1073741824-byte device gives 262144 blocks; with no
		// disk info either, 512-byte blocks give 2097152.
		int blockSize = fsProps != null && fsProps.getBlockSize() != null ? fsProps.getBlockSize()
				: diskInfo != null && diskInfo.getSectorSize() != null ? diskInfo.getSectorSize() : 512;
		long totalBlocks = fsProps != null && fsProps.getNumberOfBlocks() != null ? fsProps.getNumberOfBlocks() : deviceSize / blockSize;
		// A new block store is made with that block size and this point's encryption type; an
		// existing one is opened as it is, keeping its own block size.
		BlockStore bs = BlockStores.getFileForBlockStore(bsID).exists() ? manager.getBlockStore(bsID)
				: manager.createBlockStore(bsID, blockSize, encType);
		RecoveryPoint2 writer = null;
		EntityManager em = context().getEm();
		EntityTransaction txn = em.getTransaction();
		boolean success = false;
		try {
			// The block store recovery point is added before the transaction begins, and its id
			// goes into the membership so the device's blocks can later be found from it.
			writer = bs.newRecoveryPoint(totalBlocks);
			txn.begin();
			Device device = em.find(Device.class, deviceID);
			// A device seen for the first time takes the type and content type given now; a known
			// device keeps its old ones and only its last-seen details change.
			if (device == null) {
				device = new Device();
				device.setUniqueID(deviceID);
				device.setDeviceType(deviceType);
				device.setContentType(contentType);
			}
			device.setLastDeviceSize(deviceSize);
			device.setLastDevicePath(devicePath);
			device.setLastDiskInfo(diskInfo);
			device.setLastFileSystemProperties(fsProps);
			// merge returns the managed copy, which the membership must reference; the cascade
			// stores a new DiskInfo and FileSystemProperties with it.
			device = em.merge(device);
			RecoveryPointMembership membership = new RecoveryPointMembership(this, device, backupType, writer.getId());
			if (databaseInstances != null) {
				membership.setDatabaseInstances(databaseInstances);
			}
			em.persist(membership);
			// Also added to the in-memory list, so finishAddNewMember's findMembership sees it
			// without reloading.
			recoveryPointMemberships.add(membership);
			persistDatabases(em, membership.getDatabaseInstances());
			success = true;
			// On success the block store and its new recovery point pass to the BlockWriter; the
			// finally below then leaves them open.
			return new BlockWriter(manager, bsID, bs, writer);
		} finally {
			// The transaction is settled only if it began, so a failure in newRecoveryPoint skips
			// it. Any failure closes the writer and returns the block store, the store even when
			// closing throws.
			if (txn.isActive()) {
				commit(txn, success);
			}
			if (!success) {
				try {
					if (writer != null) {
						writer.close();
					}
				} finally {
					manager.returnBlockStore(bsID, bs);
				}
			}
		}
	}

	/** Stores the databases of the instances with their tables, views and procedures. */
	private static void persistDatabases(EntityManager em, List<DatabaseInstance> instances) {
		// Each parent is persisted before its children: a database, then its tables with each
		// table's constraints, indexes and triggers, then its views and stored procedures.
		for (DatabaseInstance instance : instances) {
			for (Database database : instance.getDatabases()) {
				em.persist(database);
				for (DatabaseTable table : database.getTables()) {
					em.persist(table);
					for (Object child : table.getConstraints()) {
						em.persist(child);
					}
					for (Object child : table.getIndexes()) {
						em.persist(child);
					}
					for (Object child : table.getTriggers()) {
						em.persist(child);
					}
				}
				for (Object view : database.getViews()) {
					em.persist(view);
				}
				for (Object procedure : database.getStoredProcedures()) {
					em.persist(procedure);
				}
			}
		}
	}

	/**
	 * Ends the backup of a device: its blocks are kept and its membership completes with the new
	 * session key, or (ok false) its blocks are dropped and the membership stays incomplete for
	 * the clean-up.
	 */
	public void finishAddNewMember(boolean ok, String deviceID, BlockWriter writer, byte[] newSessionKey) throws BlockStoreException {
		boolean kept = false;
		try {
			// With ok false or a throwing finish, kept stays false and the membership is not
			// touched. It never becomes COMPLETE, so later lookups of the last complete backup
			// skip it.
			writer.finish(ok);
			kept = ok;
		} finally {
			// Runs in finally so a throwing finish still reaches here, yet only a kept backup with
			// a membership on this instance is marked; an exception from finish still propagates
			// afterwards.
			RecoveryPointMembership membership = findMembership(deviceID);
			if (kept && membership != null) {
				EntityManager em = context().getEm();
				EntityTransaction txn = em.getTransaction();
				boolean success = false;
				txn.begin();
				try {
					membership.setState(MemberState.COMPLETE);
					membership.setSessionKey(newSessionKey);
					em.merge(membership);
					success = true;
				} finally {
					commit(txn, success);
				}
			}
		}
	}

	// ************************* files *************************

	/** The complete memberships by their device's primary mount point. */
	private Map<String, RecoveryPointMembership> getMountedMembers() {
		Map<String, RecoveryPointMembership> members = new HashMap<String, RecoveryPointMembership>();
		for (RecoveryPointMembership membership : recoveryPointMemberships) {
			FileSystemProperties fsProps = membership.getFileSystemProperties();
			// Only complete, mounted memberships are listed; when two share a primary mount point,
			// the later one in the list replaces the earlier.
			if (membership.getState() == MemberState.COMPLETE && fsProps != null && fsProps.getPrimaryMountPoint() != null) {
				members.put(fsProps.getPrimaryMountPoint(), membership);
			}
		}
		return members;
	}

	/**
	 * The membership of the device that holds path: the one whose mount point's names begin it,
	 * the longest such mount point. A top-level name such as "/srv/exports" counts as its names.
	 */
	private RecoveryPointMembership getMember(List<String> path) throws MetaDataException {
		// Joining and re-splitting turns an element such as "/srv/exports" into its names, so path
		// and mount points compare name by name.
		List<String> names = tokenizePath(String.join("/", path));
		RecoveryPointMembership membership = null;
		for (RecoveryPointMembership member : getMountedMembers().values()) {
			List<String> mount = getMountNames(member);
			// A mount point matches when its names begin the path's, and the longest wins: with
			// "/" and "/home" mounted, path [home, a] matches both, with 0 and 1 names, and
			// "/home" is chosen. Since "/" has no names, it matches every path.
			if (mount.size() <= names.size() && mount.equals(names.subList(0, mount.size()))
					&& (membership == null || mount.size() > getMountNames(membership).size())) {
				membership = member;
			}
		}
		if (membership == null) {
			// The error names the path's first element, not the whole path.
			throw new MetaDataException(NO_SUCH_PATH, id, path.get(0));
		}
		return membership;
	}

	private static List<String> getMountNames(RecoveryPointMembership membership) {
		return tokenizePath(membership.getFileSystemProperties().getPrimaryMountPoint());
	}

	private String getFileSystemType(RecoveryPointMembership membership) {
		// The content type's enum name, for example NTFS, is the type handed to FsObject.
		return membership.getContentType().name();
	}

	/**
	 * Wraps a file system error with the device's ID and this point's id for
	 * COULD_NOT_READ_FILE_SYSTEM.
	 */
	private MetaDataException readFailed(FsException e, RecoveryPointMembership membership) {
		return new MetaDataException(e, COULD_NOT_READ_FILE_SYSTEM, membership.getUniqueID(), id);
	}

	/**
	 * The object at path. The top level lists the mount points of the devices backed up; below it
	 * the path is looked up in that device's file system.
	 */
	public FsObject openFSObject(List<String> path) throws MetaDataException {
		if (path.isEmpty()) {
			// The root is built here rather than read: each entry's inode number is the membership
			// id, the same number openFSInode and openFSInodeFast give at the top level.
			Map<String, InodePtr> entries = new HashMap<String, InodePtr>();
			for (Map.Entry<String, RecoveryPointMembership> member : getMountedMembers().entrySet()) {
				entries.put(member.getKey(), new InodePtr(member.getValue().getId()));
			}
			return new Directory("", new Inode(0L, true, 0L), entries);
		}
		RecoveryPointMembership membership = getMember(path);
		List<String> names = tokenizePath(String.join("/", path));
		try {
			// The mount point's names are cut off so the device's file system sees the path from
			// its own root: path [home, a] under "/home" reads [a].
			return FsObject.read(getFileSystemType(membership), names.subList(getMountNames(membership).size(), names.size()));
		} catch (FsException e) {
			throw readFailed(e, membership);
		}
	}

	public Inode openFSInode(List<String> path) throws MetaDataException {
		// A one-element path is taken as a mount point: its inode is made from the id of the
		// membership getMember picks, with no file system read.
		if (path.size() == 1) {
			return new Inode(getMember(path).getId(), true, 0L);
		}
		return openFSObject(path).getInode();
	}

	/** The inode that an entry of the directory at path points at. */
	public Inode openFSInodeFast(List<String> path, InodePtr inodePtr) throws MetaDataException {
		// At the root the pointer's number, a membership id, becomes a directory inode directly.
		if (path.isEmpty()) {
			return new Inode(inodePtr.getInodeNumber(), true, 0L);
		}
		RecoveryPointMembership membership = getMember(path);
		try {
			// Below the root the pointer is read straight from the device's file system, with no
			// walk down the path.
			return FsObject.readInode(getFileSystemType(membership), inodePtr);
		} catch (FsException e) {
			throw readFailed(e, membership);
		}
	}

	@Override
	public String toString() {
		return "Recovery point " + id + " (" + state + ", " + createdOnTimestamp + ")";
	}
}

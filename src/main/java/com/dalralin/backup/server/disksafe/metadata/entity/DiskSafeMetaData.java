/*
 * Keeps the top-level record of a disk safe: a JPA entity holding its encryption, compression,
 * device-selection and last-association settings, plus transient handles that exist only while it
 * is open. Static create and open build or load the store under the disk safe's metadata directory
 * and attach a DBContext and lock holder. Instance methods need that context and throw
 * IllegalStateException once close clears it. Each change begins a transaction on the shared
 * EntityManager and ends in finishTransaction, which commits or rolls back and then checkpoints.
 * Writers take the one-writer lock and per-recovery-point locks, and borrowed block stores are
 * always returned.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreId;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreInfo;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreManager;
import com.dalralin.backup.server.disksafe.blockstore.BlockStores;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionUtil;
import com.dalralin.backup.server.disksafe.metadata.DBContext;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaDataEAO;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaDataEAOFactory;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.IDiskSafeLockHolder;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.MetaDataManagerImpl;
import com.dalralin.backup.server.disksafe.metadata.VacuumHandle;
import com.dalralin.backup.server.disksafe.metadata.entity.Device.ContentType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device.DeviceType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint.OSType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint.RecoveryPointState;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.MemberState;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableConstraint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.File;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Transient;

import mazz.i18n.annotation.I18NMessage;

import org.hibernate.annotations.CollectionOfElements;

/**
 * Each named query filters one child entity type by its parent (instance, database or table) and
 * has a COUNT(*) twin. The parameter names are the constants declared below, so the query text and
 * the setParameter calls in the lookup methods always use the same string.
 */
@Entity
@NamedQueries(value = {
	@NamedQuery(name = DiskSafeMetaData.SELECT_DATABASES_BY_INSTANCE_QUERY, query = "SELECT x FROM Database AS x WHERE x.id.databaseInstance = :"
		+ DiskSafeMetaData.DATABASE_INSTANCE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_DATABASES_COUNT_BY_INSTANCE_QUERY, query = "SELECT COUNT(*) FROM Database AS x WHERE x.id.databaseInstance = :"
		+ DiskSafeMetaData.DATABASE_INSTANCE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_TABLES_BY_DATABASE_QUERY, query = "SELECT x FROM DatabaseTable AS x WHERE x.id.database = :"
		+ DiskSafeMetaData.DATABASE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_TABLES_COUNT_BY_DATABASE_QUERY, query = "SELECT COUNT(*) FROM DatabaseTable AS x WHERE x.id.database = :"
		+ DiskSafeMetaData.DATABASE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_VIEWS_BY_DATABASE_QUERY, query = "SELECT x FROM DatabaseView AS x WHERE x.id.database = :"
		+ DiskSafeMetaData.DATABASE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_VIEWS_COUNT_BY_DATABASE_QUERY, query = "SELECT COUNT(*) FROM DatabaseView AS x WHERE x.id.database = :"
		+ DiskSafeMetaData.DATABASE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_STORED_PROCEDURES_BY_DATABASE_QUERY, query = "SELECT x FROM DatabaseStoredProcedure AS x WHERE x.id.database = :"
		+ DiskSafeMetaData.DATABASE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_STORED_PROCEDURES_COUNT_BY_DATABASE_QUERY, query = "SELECT COUNT(*) FROM DatabaseStoredProcedure AS x WHERE x.id.database = :"
		+ DiskSafeMetaData.DATABASE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_CONSTRAINTS_BY_TABLE_QUERY, query = "SELECT x FROM DatabaseTableConstraint AS x WHERE x.id.table = :"
		+ DiskSafeMetaData.TABLE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_CONSTRAINTS_COUNT_BY_TABLE_QUERY, query = "SELECT COUNT(*) FROM DatabaseTableConstraint AS x WHERE x.id.table = :"
		+ DiskSafeMetaData.TABLE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_INDEXES_BY_TABLE_QUERY, query = "SELECT x FROM DatabaseTableIndex AS x WHERE x.id.table = :"
		+ DiskSafeMetaData.TABLE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_INDEXES_COUNT_BY_TABLE_QUERY, query = "SELECT COUNT(*) FROM DatabaseTableIndex AS x WHERE x.id.table = :"
		+ DiskSafeMetaData.TABLE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_TRIGGERS_BY_TABLE_QUERY, query = "SELECT x FROM DatabaseTableTrigger AS x WHERE x.id.table = :"
		+ DiskSafeMetaData.TABLE_QUERY_PARAM),
	@NamedQuery(name = DiskSafeMetaData.SELECT_TRIGGERS_COUNT_BY_TABLE_QUERY, query = "SELECT COUNT(*) FROM DatabaseTableTrigger AS x WHERE x.id.table = :"
		+ DiskSafeMetaData.TABLE_QUERY_PARAM) })
public class DiskSafeMetaData implements Serializable {

    // open rejects a stored version above this value as too new and rejects version 1 as too old,
    // and the protected constructor stamps new records with it.
    public static final int CURRENT_VERSION = 2;

    static final long serialVersionUID = 1L;

    // Primary key, filled with a random UUID string by the protected constructor, so each new disk
    // safe record gets a distinct identity.
    @Id
    private String uuid;

    @Column
    private int version;

    // Defaults to NONE in the constructor. Any other value makes newRecoveryPoint refuse to run
    // until encryptionInit has set encryptedKey.
    @Column
    private EncryptionType encType;

    // The backup key encrypted with the password through EncryptionUtil. It stays null until
    // encryptionInit, is copied into every new recovery point, and is re-encrypted by
    // changePassword.
    @Column
    private byte[] encryptedKey;

    // MD5 digest of the plaintext backup key, set together with encryptedKey. checkPassword
    // decrypts with a candidate password and compares that key's digest to this value.
    @Column
    private byte[] backupKeyMD5;

    // Copied into each recovery point when it is created, so changing it later affects only
    // recovery points created afterwards.
    @Column
    private CompressionType compType;

    // Grows by one entry per distinct compression type that any recovery point was created with.
    // The set never shrinks, and adding a repeated type changes nothing.
    @Column
    @CollectionOfElements
    private Set<CompressionType> usedCompTypes;

    /**
     * QuickLZ always uses a compression level of 1.
     */
    @Column
    private int compLevel;

    // Defaults to true. While true, shouldBackupDevice answers true without a device lookup and
    // allSelectedDevicesDisabled answers false.
    @Column
    private boolean backupAllFoundDevices;

    @Column
    private String lastKnownDiskSafeName;

    // The embedded UUID's two long halves are mapped to their own column names, so the agent,
    // policy and volume IDs do not collide on the same columns.
    @AttributeOverrides( {
	@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "agentIDLeast")),
	@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "agentIDMost")) })
    private UUID lastAssociatedAgentID;

    @Column
    private String lastAssociatedAgentHostName;

    // A boxed Integer, so a null port can be stored when none is known.
    @Column
    private Integer lastAssociatedAgentHostPort;

    // Same two-column split as the agent ID, using policy-specific column names.
    @AttributeOverrides( {
	@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "policyIDLeast")),
	@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "policyIDMost")) })
    private UUID lastAssociatedPolicyID;

    @Column
    private String lastAssociatedPolicyName;

    // Same two-column split again, using volume-specific column names.
    @AttributeOverrides( {
	@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "volumeIDLeast")),
	@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "volumeIDMost")) })
    private UUID lastAssociatedVolumeID;

    @Column
    private String lastAssociatedVolumeName;

    // Non-null exactly while this instance is open. isOpen tests it, close sets it to null, and
    // nearly every instance method refuses to run without it. It is transient, so it is never
    // persisted or serialized.
    @Transient
    private transient DBContext dbContext;

    // Supplies the disk safe's one-writer lock and the per-recovery-point read/write locks, both
    // keyed by the disk safe path. open and create set it, since JPA does not restore transient
    // fields.
    @Transient
    private transient IDiskSafeLockHolder dsLockHolder;

    // Records whether this instance already holds the one-writer lock. lockOneWriterLock uses it
    // to acquire the lock at most once, and close uses it to release the lock only when it was
    // taken here.
    @Transient
    private transient boolean lockedWithOneWriterLock = false;

    @Transient
    private transient boolean lockedBigDiskSafeLockForReading = false;

    @Transient
    private transient boolean lockedBigDiskSafeLockForWriting = false;

    // transient decrypting Cipher, handed to recovery points opened for reading
    @Transient
    private transient Cipher cipher;

    // Messages

    @I18NMessage("Cannot create disk safe at {0} because it is not a directory")
    public static final String CAN_NOT_CREATE_PATH_IS_NOT_A_DIRECTORY = "Errors.Metadata.cannot-create-disk-safe-because-it-is-not-a-directory";

    @I18NMessage("Cannot create disk safe at {0} because the path does not exist")
    public static final String CAN_NOT_CREATE_PATH_DOES_NOT_EXIST = "Errors.Metadata.cannot-create-disk-safe-because-path-does-not-exist";

    @I18NMessage("Cannot open disk safe at {0} because it is not a directory")
    public static final String CAN_NOT_OPEN_PATH_IS_NOT_A_DIRECTORY = "Errors.Metadata.cannot-open-disk-safe-because-it-is-not-a-directory";

    @I18NMessage("Cannot open disk safe at {0} because the path does not exist")
    public static final String CAN_NOT_OPEN_PATH_DOES_NOT_EXIST = "Errors.Metadata.cannot-open-disk-safe-because-path-does-not-exist";

    // Used by create when the target directory exists but already has entries. An unreadable
    // listing uses DIRECTORY_IO_ERROR instead.
    @I18NMessage("Cannot create disk safe at {0} because the directory is not empty")
    public static final String DIRECTORY_IS_NOT_EMPTY = "Errors.Metadata.cannot-create-disk-safe-because-the-directory-is-not-empty";

    @I18NMessage("Cannot create disk safe at {0} because the directory already exists and an IO error occurred reading the directory")
    public static final String DIRECTORY_IO_ERROR = "Errors.Metadata.cannot-create-disk-safe-because-the-directory-is-exists-and-io-error";

    @I18NMessage("Disk Safe is already closed")
    public static final String DISK_SAFE_IS_ALREADY_CLOSED = "Errors.Metadata.disk-safe-is-already-closed";

    @I18NMessage("Disk Safe is closed")
    public static final String DISK_SAFE_IS_CLOSED = "Errors.Metadata.disk-safe-is-closed";

    @I18NMessage("Encryption has not been initialized")
    public static final String ENCRYPTION_HAS_NOT_BEEN_INITIALIZED = "Errors.Metadata.Encryption-has-not-been-initialized";

    @I18NMessage("Encryption has already been initialized")
    public static final String ENCRYPTION_HAS_ALREADY_BEEN_INITIALIZED = "Errors.Metadata.Encryption-has-already-been-initialized";

    @I18NMessage("Disk Safe is not encrypted")
    public static final String DISK_SAFE_IS_NOT_ENCRYPTED = "Errors.Metadata.Disk-Safe-is-not-encrypted";

    @I18NMessage("Disk Safe does not contain device ({0})")
    public static final String DISK_SAFE_DOES_NOT_CONTAIN_DEVICE = "Errors.Metadata.disk-safe-does-not-contain-device";

    @I18NMessage("Cannot open disk safe for writing")
    public static final String CANNOT_OPEN_DISK_SAFE_FOR_WRITING = "Errors.Metadata.Cannot-open-disk-safe-for-writing";

    @I18NMessage("Failed to delete file ({0})")
    public static final String FAILED_TO_DELETE_FILE = "Errors.Metadata.Failed-to-delete-file";

    @I18NMessage("Incorrect password")
    public static final String INCORRECT_PASSWORD = "Errors.Metadata.Incorrect-password";

    @I18NMessage("Could not create metadata directory at {0}")
    public static final String COULD_NOT_CREATE_METADATA_DIR = "Errors.Metadata.could-not-create-metadata-directory";

    @I18NMessage("Could not create disk safe directory at {0}")
    public static final String COULD_NOT_CREATE_DISKSAFE_DIR = "Errors.Metadata.could-not-create-disksafe-directory";

    @I18NMessage("Path must be absolute")
    public static final String PATH_MUST_BE_ABSOLUTE = "Errors.Metadata.path-must-be-absolute";

    @I18NMessage("Failed to clean up recovery point {0}")
    public static final String FAILED_TO_CLEAN_UP_RECOVERY_POINT = "Errors.Metadata.failed-to-clean-up-recovery-point";

    @I18NMessage("Failed to open recovery point {0}")
    public static final String FAILED_TO_OPEN_RECOVERY_POINT = "Errors.Metadata.failed-to-open-recovery-point";

    @I18NMessage("The disk safe version is too new.  Please upgrade your CDP Server.")
    public static final String DISK_SAFE_TOO_NEW = "Errors.Metadata.disk-safe-is-too-new";

    @I18NMessage("The disk safe version is too old.")
    public static final String DISK_SAFE_TOO_OLD = "Errors.Metadata.disk-safe-is-too-old";

    @I18NMessage("Could not check data for device ''{0}''")
    public static final String COULD_NOT_CHECK_DATA_FOR_DEVICE = "Errors.Metadata.could-not-check-data-for-device";

    @I18NMessage("Could not return block store")
    public static final String COULD_NOT_RETURN_BLOCK_STORE = "Errors.Metadata.could-not-return-block-store";

    // Name of the subdirectory under the disk safe that holds the metadata database. create, open,
    // destroy and close all resolve it the same way, and the entity manager factory is looked up
    // by that resolved path.
    public static final String METADATA_DIR = "metadata";

    // **************************** Constants *****************************

    protected static final String SELECT_DATABASES_BY_INSTANCE_QUERY = "selectDatabasesByInstance";
    // Names under which the list queries are registered in the class annotation. They must match
    // those declarations exactly, or createNamedQuery fails at run time.
    protected static final String SELECT_TABLES_BY_DATABASE_QUERY = "selectTablesByDatabase";
    protected static final String SELECT_VIEWS_BY_DATABASE_QUERY = "selectViewsByDatabase";
    protected static final String SELECT_STORED_PROCEDURES_BY_DATABASE_QUERY = "selectStoredProceduresByDatabase";
    protected static final String SELECT_CONSTRAINTS_BY_TABLE_QUERY = "selectConstraintsByTable";
    protected static final String SELECT_INDEXES_BY_TABLE_QUERY = "selectIndexesByTable";
    protected static final String SELECT_TRIGGERS_BY_TABLE_QUERY = "selectTriggersByTable";

    // Names of the COUNT(*) variants. Each count method uses the matching constant in
    // createNamedQuery.
    protected static final String SELECT_DATABASES_COUNT_BY_INSTANCE_QUERY = "selectDatabasesCountByInstance";
    protected static final String SELECT_TABLES_COUNT_BY_DATABASE_QUERY = "selectTablesCountByDatabase";
    protected static final String SELECT_VIEWS_COUNT_BY_DATABASE_QUERY = "selectViewsCountByDatabase";
    protected static final String SELECT_STORED_PROCEDURES_COUNT_BY_DATABASE_QUERY = "selectStoredProceduresCountByDatabase";
    protected static final String SELECT_CONSTRAINTS_COUNT_BY_TABLE_QUERY = "selectConstraintsCountByTable";
    protected static final String SELECT_INDEXES_COUNT_BY_TABLE_QUERY = "selectIndexesCountByTable";
    protected static final String SELECT_TRIGGERS_COUNT_BY_TABLE_QUERY = "selectTriggersByCountTable";

    // Named parameter keys. Each query string above ends with ":" followed by one of these, and
    // the lookup methods bind the entity under the same key.
    protected static final String DATABASE_INSTANCE_QUERY_PARAM = "databaseInstance";
    protected static final String DATABASE_QUERY_PARAM = "database";
    protected static final String TABLE_QUERY_PARAM = "table";

    // ***************************** STATIC METHODS **********************************

    /**
     * Creates a new metadata store for a disk safe in the supplied path.
     * 
     * @param diskSafeDir
     *            the absolute directory to create the disk safe in. Must be
     *            empty if it already exists.
     * @param encType
     *            the encryption type of the disk safe
     * @param dsLockHolder
     *            the holder of the disk safe locks
     * @return the disk safe metadata
     * @throws MetaDataException
     *             if the directory cannot be used or created.
     */
    public static DiskSafeMetaData create(File diskSafeDir, EncryptionType encType, IDiskSafeLockHolder dsLockHolder)
	    throws MetaDataException {

	// A null encryption type is rejected before anything touches the filesystem.
	if (encType == null) {
	    throw new IllegalArgumentException("Encryption type is null");
	}

	// A relative path is refused, because the path is kept in the DBContext and later used to key
	// locks and block stores.
	if (diskSafeDir.isAbsolute() == false) {
	    throw new MetaDataException(PATH_MUST_BE_ABSOLUTE, diskSafeDir);
	}

	// check the directory
	if (diskSafeDir.exists()) {
	    // An existing path must be an empty directory. File.list returns null on an I/O error,
	    // which gets its own message, separate from the not-empty case.
	    if (diskSafeDir.isDirectory() == false) {
		throw new MetaDataException(CAN_NOT_CREATE_PATH_IS_NOT_A_DIRECTORY, diskSafeDir);
	    }
	    String[] children = diskSafeDir.list();
	    if (children == null) {
		throw new MetaDataException(DIRECTORY_IO_ERROR, diskSafeDir);
	    }
	    if (children.length > 0) {
		throw new MetaDataException(DIRECTORY_IS_NOT_EMPTY, diskSafeDir);
	    }
	    // All is well with the directory
	    children = null;
	} else {
	    // mkdirs also creates missing parent directories. A false result means the directory is
	    // not there to use, so creation stops before any metadata is written.
	    if (diskSafeDir.mkdirs() == false) {
		throw new MetaDataException(COULD_NOT_CREATE_DISKSAFE_DIR, diskSafeDir);
	    }
	}

	File metadataPath = new File(diskSafeDir, METADATA_DIR);
	// The factory for this metadata path comes from MetaDataManagerImpl. The static close and
	// destroy methods use the same path to tear it down.
	EntityManagerFactory emf = MetaDataManagerImpl.getEntityManagerFactory(metadataPath);

	EntityManager em = emf.createEntityManager();
	boolean success = false;
	EntityTransaction txn = em.getTransaction();
	// The transaction begins before the try block, so any exception inside it leaves success false
	// and finishTransaction rolls back the partial record.
	txn.begin();
	// Stays null if an exception occurs before the DBContext is built. In that case
	// finishTransaction skips the checkpoint.
	DBContext dbContext = null;
	try {
	    DiskSafeMetaDataEAO dsDao = DiskSafeMetaDataEAOFactory.create(em);
	    DiskSafeMetaData metaData = new DiskSafeMetaData();
	    // The context and lock holder are attached before createMetaData, so the returned instance
	    // is already open and able to take locks.
	    dbContext = new DBContext(diskSafeDir, metadataPath, emf, em);
	    metaData.setDbContext(dbContext);
	    metaData.setDiskSafeLockHolder(dsLockHolder);
	    // Assigns the field directly, with no transaction of its own, because this runs inside the
	    // surrounding transaction before the record is created.
	    metaData.setEncryptionType(encType);
	    dsDao.createMetaData(metaData);

	    // The return sits inside try, so the finally block commits the new record before the
	    // caller receives it.
	    success = true;
	    return metaData;

	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    // Loads an existing disk safe without a transaction. Version checks happen before the entity
    // is read, and on either failure the EntityManager is closed so it is not left open.
    public static DiskSafeMetaData open(File diskSafePath, IDiskSafeLockHolder dsLockHolder) throws MetaDataException {
	// check the directory
	if (diskSafePath.exists() == false) {
	    throw new MetaDataException(CAN_NOT_OPEN_PATH_DOES_NOT_EXIST, diskSafePath);
	}
	if (diskSafePath.isDirectory() == false) {
	    throw new MetaDataException(CAN_NOT_OPEN_PATH_IS_NOT_A_DIRECTORY, diskSafePath);
	}

	File metadataPath = new File(diskSafePath, METADATA_DIR);
	EntityManagerFactory entityManagerFactory = MetaDataManagerImpl.getEntityManagerFactory(metadataPath);
	EntityManager em = entityManagerFactory.createEntityManager();
	DiskSafeMetaDataEAO dsDao = DiskSafeMetaDataEAOFactory.create(em);

	// Only a version above CURRENT_VERSION or exactly 1 is rejected. For example, a stored 3 fails
	// as too new, 1 fails as too old, and 2 passes through to openMetaData.
	if (dsDao.getMetaDataVersion() > CURRENT_VERSION) {
	    em.close();
	    throw new MetaDataException(DISK_SAFE_TOO_NEW);
	}
	if (dsDao.getMetaDataVersion() == 1) {
	    em.close();
	    throw new MetaDataException(DISK_SAFE_TOO_OLD);
	}

	// JPA restores only the persistent columns, so the transient context and lock holder are
	// filled in here before the instance is returned.
	DiskSafeMetaData dsMetaData = dsDao.openMetaData();
	DBContext dbContext = new DBContext(diskSafePath, metadataPath, entityManagerFactory, em);
	dsMetaData.setDbContext(dbContext);
	dsMetaData.setDiskSafeLockHolder(dsLockHolder);
	return dsMetaData;
    }

    // Commits on success and rolls back otherwise, but only while the transaction is still active.
    // cleanupRecoveryPoint may already have rolled back, and a second rollback on an inactive
    // transaction would throw. The checkpoint sits in the finally block, so it runs even when
    // commit or rollback throws, and that exception still propagates afterwards.
    private static void finishTransaction(boolean success, EntityTransaction txn, DBContext dbContext) {
	try {
	    if (txn.isActive()) {
		if (success) {
		    txn.commit();
		} else {
		    txn.rollback();
		}
	    }
	} finally {
	    if (dbContext != null) {
		// checkpoint the database after every transaction
		dbContext.checkPointDatabase();
	    }
	}
    }

    /**
     * Cleans up all {@link RecoveryPoint}s left in the BACKINGUP or DELETING
     * state. Recovery points that were backing up are cleaned up as deleting.
     * 
     * @return the number of recovery points cleaned.
     * @throws MetaDataException
     */
    public int cleanupRunningRecoveryPoints() throws MetaDataException {
	// Finds recovery points left mid-backup or mid-delete and hands each one to
	// cleanupRecoveryPoint, which runs its own separate transaction.
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}

	int numFixed = 0;
	// Positional parameters 1 and 2 are bound to the two states on the following lines.
	Query query = dbContext.getEm().createQuery("FROM RecoveryPoint AS x WHERE x.state = ? or x.state = ?");
	query.setParameter(1, RecoveryPointState.BACKINGUP);
	query.setParameter(2, RecoveryPointState.DELETING);
	List<RecoveryPoint> rps = query.getResultList();
	// The count includes every matching recovery point, whether or not the cleanup ends up
	// deleting it. For example, three BACKINGUP and one DELETING return 4.
	numFixed = rps.size();
	for (RecoveryPoint rp : rps) {
	    rp.setDbContext(dbContext);
	    // A BACKINGUP point is cleaned with deleting=true, so its members without data are removed
	    // outright. A DELETING point is cleaned with deleting=false, so such members are only
	    // marked DELETED.
	    boolean delete = rp.getState() == RecoveryPointState.BACKINGUP;
	    cleanupRecoveryPoint(rp.getId(), delete);
	}
	return numFixed;
    }

    public String getUuid() {
	return uuid;
    }

    public int getVersion() {
	return version;
    }

    public String getLastKnownDiskSafeName() {
	return lastKnownDiskSafeName;
    }

    // The field is assigned inside a transaction with no merge call, so the new value reaches the
    // database only through the EntityManager's tracking of this instance at commit.
    public void setLastKnownDiskSafeInfo(String lastKnownDiskSafeName) {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	EntityManager em = dbContext.getEm();
	boolean success = false;
	EntityTransaction txn = em.getTransaction();
	txn.begin();
	try {
	    this.lastKnownDiskSafeName = lastKnownDiskSafeName;
	    success = true;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    public UUID getLastAssociatedAgentID() {
	return lastAssociatedAgentID;
    }

    public String getLastAssociatedAgentHostName() {
	return lastAssociatedAgentHostName;
    }

    public Integer getLastAssociatedAgentHostPort() {
	return lastAssociatedAgentHostPort;
    }

    // All three agent fields are replaced together in one transaction. Null values are stored as
    // given.
    public void setLastAssociatedAgentInfo(UUID agentID, String hostname, Integer port) {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	EntityManager em = dbContext.getEm();
	boolean success = false;
	EntityTransaction txn = em.getTransaction();
	txn.begin();
	try {
	    this.lastAssociatedAgentID = agentID;
	    this.lastAssociatedAgentHostName = hostname;
	    this.lastAssociatedAgentHostPort = port;
	    success = true;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    public String getLastAssocaitedPolicyName() {
	return lastAssociatedPolicyName;
    }

    public UUID getLastAssociatedPolicyID() {
	return lastAssociatedPolicyID;
    }

    // The policy ID and name are replaced together in one transaction, and both are committed or
    // rolled back as a pair.
    public void setLastAssociatedPolicyInfo(UUID policyID, String policyname) {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	EntityManager em = dbContext.getEm();
	boolean success = false;
	EntityTransaction txn = em.getTransaction();
	txn.begin();
	try {
	    this.lastAssociatedPolicyID = policyID;
	    this.lastAssociatedPolicyName = policyname;
	    success = true;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    public UUID getLastAssociatedVolumeID() {
	return lastAssociatedVolumeID;
    }

    public String getLastAssocaitedVolumeName() {
	return lastAssociatedVolumeName;
    }

    // The volume ID and name are replaced together in one transaction, the same way as the policy
    // fields.
    public void setLastAssociatedVolumeInfo(UUID volID, String volName) {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	EntityManager em = dbContext.getEm();
	boolean success = false;
	EntityTransaction txn = em.getTransaction();
	txn.begin();
	try {
	    this.lastAssociatedVolumeID = volID;
	    this.lastAssociatedVolumeName = volName;
	    success = true;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    // *****************************************************************************

    public void encryptionInit(byte[] key, String password) throws MetaDataException {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	if (encType == EncryptionType.NONE) {
	    throw new MetaDataException(DISK_SAFE_IS_NOT_ENCRYPTED);
	}
	if ((encryptedKey != null) || (backupKeyMD5 != null)) {
	    throw new MetaDataException(ENCRYPTION_HAS_ALREADY_BEEN_INITIALIZED);
	}

	EntityManager em = dbContext.getEm();
	boolean success = false;
	EntityTransaction txn = em.getTransaction();
	txn.begin();

	try {
	    // The password-encrypted key and the MD5 of the plaintext key are computed inside the same
	    // transaction, so the pair is committed together.
	    encryptedKey = EncryptionUtil.encrypt(key, password);
	    MessageDigest md5 = MessageDigest.getInstance("MD5");
	    backupKeyMD5 = md5.digest(key);
	    success = true;
	} catch (NoSuchAlgorithmException ex) {
	    // must be 100% sure this algorithm exists
	    throw new Error("No MD5 algorithm found");
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    // The key is decrypted with the old password before any transaction starts. A
    // GeneralSecurityException becomes INCORRECT_PASSWORD and nothing is written.
    public void changePassword(String oldPassword, String newPassword) throws MetaDataException {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	if (encType == EncryptionType.NONE) {
	    throw new MetaDataException(DISK_SAFE_IS_NOT_ENCRYPTED);
	}
	if (encryptedKey == null) {
	    throw new MetaDataException(ENCRYPTION_HAS_NOT_BEEN_INITIALIZED);
	}
	EntityManager em = dbContext.getEm();
	byte[] key;
	try {
	    key = EncryptionUtil.decrypt(encryptedKey, oldPassword);
	} catch (GeneralSecurityException ex) {
	    throw new MetaDataException(INCORRECT_PASSWORD);
	}
	boolean success = false;
	EntityTransaction txn = em.getTransaction();
	txn.begin();
	try {
	    // Only the wrapping changes. backupKeyMD5 stays valid because the plaintext key is the
	    // same, so checkPassword works with the new password afterwards.
	    encryptedKey = EncryptionUtil.encrypt(key, newPassword);
	    success = true;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    // Does not check whether the disk safe is open and starts no transaction. It only reads
    // encryptedKey and backupKeyMD5.
    public boolean checkPassword(String password) throws MetaDataException {
	if (encType == EncryptionType.NONE) {
	    throw new MetaDataException(DISK_SAFE_IS_NOT_ENCRYPTED);
	}
	if (encryptedKey == null) {
	    throw new MetaDataException(ENCRYPTION_HAS_NOT_BEEN_INITIALIZED);
	}

	try {
	    byte[] key = EncryptionUtil.decrypt(encryptedKey, password);
	    MessageDigest md5 = MessageDigest.getInstance("MD5");
	    byte[] keyMD5 = md5.digest(key);
	    // A password that decrypts without error but yields different bytes fails here, because
	    // its digest will not match the stored one.
	    return Arrays.equals(backupKeyMD5, keyMD5);
	} catch (NoSuchAlgorithmException ex) {
	    // shouldn't ever happen
	    throw new Error("Couldn't find MD5 algorithm");
	} catch (GeneralSecurityException ex) {
	    // A decryption failure, such as bad padding from a wrong password, returns false instead
	    // of throwing.
	    return false;
	}
    }

    // Throws if the disk safe is unencrypted or uninitialized, because checkPassword does. Until
    // this succeeds, cipher is null, and openRecoveryPointForReading passes that null to each
    // recovery point it opens.
    public void decryptUsingPassword(String password) throws MetaDataException {
	if (checkPassword(password) == false) {
	    throw new MetaDataException(INCORRECT_PASSWORD);
	}
	try {
	    byte[] key = EncryptionUtil.decrypt(encryptedKey, password);
	    // The decrypted backup key becomes a Blowfish key, and the cipher is set up in decrypt
	    // mode, matching the transformation string on the next line.
	    SecretKeySpec sks = new SecretKeySpec(key, "BLOWFISH");
	    cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
	    cipher.init(Cipher.DECRYPT_MODE, sks);
	} catch (GeneralSecurityException ex) {
	    throw new MetaDataException(INCORRECT_PASSWORD);
	}
    }

    /**
     * Completely removes all data for a disk safe and fully destroys it.
     * 
     * @param diskSafePath
     */
    public static void destroy(File diskSafePath) {
	// The entity manager factory for the metadata directory is torn down before the directory tree
	// is deleted underneath it.
	File metadataDir = new File(diskSafePath, METADATA_DIR);
	MetaDataManagerImpl.destroyEntityManagerFactory(metadataDir);
	deleteDir(diskSafePath);
    }

    /**
     * Closes the disk safe by destroying its entity manager factory.
     * 
     * @param diskSafePath
     */
    public static void close(File diskSafePath) {
	// Tears down only the factory for that path. It does not release locks or clear the dbContext
	// of any instance; the instance close method does that.
	File metadataDir = new File(diskSafePath, METADATA_DIR);
	MetaDataManagerImpl.destroyEntityManagerFactory(metadataDir);
    }

    // Deletes depth-first: all children first, then the directory itself. It stops at the first
    // child that cannot be deleted and returns false, leaving the remaining entries in place.
    private static boolean deleteDir(File dir) {
	if (dir.isDirectory()) {
	    String[] children = dir.list();
	    for (String child : children) {
		boolean success = deleteDir(new File(dir, child));
		if (success == false) {
		    return false;
		}
	    }
	}
	// The directory is now empty so delete it
	return dir.delete();
    }

    // The path comes from the DBContext, so it is available only while the disk safe is open.
    public File getDiskSafePath() {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	return dbContext.getDiskSafePath();
    }

    // ************** Database context ********************

    public void setDbContext(DBContext dbContext) {
	// Public, so a caller can attach a context directly. Setting null has the same effect on
	// isOpen as close, but without releasing the one-writer lock.
	this.dbContext = dbContext;
    }

    private DBContext getDbContext() {
	return dbContext;
    }

    // ************** private methods **********************

    protected DiskSafeMetaData() {
	// The no-argument constructor is what JPA uses when loading, and create also calls it.
	// Defaults: a random uuid, the current version, no encryption, no compression, back up all
	// found devices, and an empty usedCompTypes set. compLevel stays 0.
	uuid = UUID.randomUUID().toString();
	// current version.
	this.version = CURRENT_VERSION;
	encType = EncryptionType.NONE;
	compType = CompressionType.NONE;
	backupAllFoundDevices = true;
	usedCompTypes = new HashSet<CompressionType>();
    }

    // ****************************** GETTERS/SETTERS **********************************
    public boolean isOpen() {
	return dbContext != null;
    }

    public boolean isEncrypted() {
	return encType != EncryptionType.NONE;
    }

    public byte[] getEncryptedKey() {
	return encryptedKey;
    }

    public byte[] getBackupKeyMD5() {
	return backupKeyMD5;
    }

    // The lock is released while dbContext is still set, because the lock is looked up by the disk
    // safe path held in the context. Recovery-point locks and the entity manager factory are left
    // alone. A second call throws.
    public void close() {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk Safe is already closed");
	}
	if (lockedWithOneWriterLock) {
	    dsLockHolder.getDiskSafeOneWriterLock(dbContext.getDiskSafePath()).unlock();
	    lockedWithOneWriterLock = false;
	}
	dbContext = null;
    }

    // tryLock does not wait. If another holder owns the lock, this throws
    // CANNOT_OPEN_DISK_SAFE_FOR_WRITING at once. Once taken, the lock stays held until close, so
    // repeated calls do nothing.
    private void lockOneWriterLock() throws MetaDataException {
	if (lockedWithOneWriterLock == false) {
	    if (dsLockHolder.getDiskSafeOneWriterLock(dbContext.getDiskSafePath()).tryLock() == false) {
		throw new MetaDataException(CANNOT_OPEN_DISK_SAFE_FOR_WRITING);
	    }
	    lockedWithOneWriterLock = true;
	}
    }

    // An encrypted disk safe must have run encryptionInit first. The new point inherits the disk
    // safe's encryption type, encrypted key and compression type, and is returned in BACKINGUP
    // state, already locked for writing.
    public RecoveryPoint newRecoveryPoint(OSType osType) throws MetaDataException {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	if (encType != EncryptionType.NONE) {
	    if (encryptedKey == null) {
		throw new MetaDataException(ENCRYPTION_HAS_NOT_BEEN_INITIALIZED);
	    }
	}
	EntityManager em = dbContext.getEm();
	boolean success = false;
	EntityTransaction txn = em.getTransaction();
	txn.begin();
	try {
	    RecoveryPoint rp = DiskSafeMetaDataEAOFactory.create(em).createRecoveryPoint();
	    rp.setDbContext(dbContext);
	    rp.setEncType(encType);
	    rp.setEncryptedKey(encryptedKey);
	    rp.setCompressionType(compType);
	    rp.setState(RecoveryPointState.BACKINGUP);
	    rp.setOsType(osType);
	    // The current compression type is recorded as used when the point is created, before any
	    // lock is taken.
	    usedCompTypes.add(compType);
	    // The one-writer lock is taken before the point's own lock, so a second writer fails fast.
	    // If either lock fails, the exception rolls back the new recovery point row.
	    lockOneWriterLock();
	    rp.setRwLock(dsLockHolder.getRPLock(dbContext.getDiskSafePath(), rp.getId()));
	    rp.lockForWriting();
	    success = true;
	    return rp;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    // Takes only the point's shared read lock. The one-writer lock is not needed, no transaction
    // is opened, and the caller becomes responsible for the read lock.
    public RecoveryPoint openRecoveryPointForReading(long rpID) throws MetaDataException {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk Safe is closed");
	}
	DiskSafeMetaDataEAO dsDAO = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());

	RecoveryPoint rp = dsDAO.findRecoveryPoint(rpID);
	if (rp == null) {
	    throw new MetaDataException(FAILED_TO_OPEN_RECOVERY_POINT, rpID);
	}
	rp.setDbContext(getDbContext());
	// The lock comes from the holder and is keyed by disk safe path and recovery point ID, so
	// every opener of the same point shares one read/write lock.
	rp.setRwLock(dsLockHolder.getRPLock(dbContext.getDiskSafePath(), rp.getId()));
	rp.lockForReading();
	// Passes along the cipher built by decryptUsingPassword, or null if that method has not run on
	// this instance.
	rp.setCipher(this.cipher);
	return rp;
    }

    // Inside a transaction, it finds the point, takes the one-writer lock and the point's write
    // lock, and marks the point DELETING. A missing point or a failed lock throws and rolls
    // everything back.
    public RecoveryPoint openRecoveryPointForDeleting(long rpID) throws MetaDataException {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk Safe is closed");
	}
	EntityManager em = dbContext.getEm();
	boolean success = false;
	EntityTransaction txn = em.getTransaction();
	txn.begin();
	try {
	    DiskSafeMetaDataEAO dsDAO = DiskSafeMetaDataEAOFactory.create(em);

	    RecoveryPoint rp = dsDAO.findRecoveryPoint(rpID);
	    if (rp == null) {
		throw new MetaDataException(FAILED_TO_OPEN_RECOVERY_POINT, rpID);
	    }
	    rp.setDbContext(getDbContext());
	    lockOneWriterLock();
	    rp.setRwLock(dsLockHolder.getRPLock(dbContext.getDiskSafePath(), rp.getId()));
	    rp.lockForWriting();

	    // The DELETING state is committed before any data is removed, so an interrupted delete is
	    // later found by cleanupRunningRecoveryPoints.
	    rp.setState(RecoveryPointState.DELETING);
	    em.merge(rp);

	    success = true;
	    return rp;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    /**
     * Returns the RecoveryPoint without locking it.
     * 
     * @param rpID
     *            the recovery point id to find
     * @return the recovery point
     * @throws MetaDataException
     *             if the recovery point does not exist
     */
    public RecoveryPoint getRecoveryPoint(long rpID) throws MetaDataException {
	// Unlike the open methods, it sets no dbContext or lock on the returned point.
	if (dbContext == null) {
	    throw new IllegalStateException("Disk Safe is closed");
	}
	DiskSafeMetaDataEAO dsDAO = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());

	RecoveryPoint rp = dsDAO.findRecoveryPoint(rpID);
	if (rp == null) {
	    throw new MetaDataException(FAILED_TO_OPEN_RECOVERY_POINT, rpID);
	}
	return rp;
    }

    // Sorts the list from the EAO in place by descending ID and returns the first AVAILABLE point.
    // For example, IDs 5 (BACKINGUP), 4 (AVAILABLE) and 3 (AVAILABLE) return 4. It returns null
    // when there are no points or none is AVAILABLE.
    public RecoveryPoint getLatestRecoveryPoint() {
	List<RecoveryPoint> rps = getRecoveryPoints();

	if (rps.isEmpty()) {
	    return null;
	}
	// newest id first
	Collections.sort(rps, new Comparator<RecoveryPoint>() {
	    @Override
	    public int compare(RecoveryPoint rp1, RecoveryPoint rp2) {
		return rp2.getId().compareTo(rp1.getId());
	    }
	});
	for (RecoveryPoint rp : rps) {
	    if (rp.getState() == RecoveryPointState.AVAILABLE) {
		return rp;
	    }
	}
	return null;
    }

    public List<RecoveryPoint> getRecoveryPoints() {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk Safe is closed");
	}
	return DiskSafeMetaDataEAOFactory.create(dbContext.getEm()).getRecoveryPoints();
    }

    // The count is computed by the EAO, not by loading the recovery points.
    public Long getRecoveryPointCount() {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk Safe is closed");
	}
	DiskSafeMetaDataEAO dsDAO = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());

	return dsDAO.getRecoveryPointCount();
    }

    public List<Long> getRecoveryPointIDs() {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk Safe is closed");
	}
	return DiskSafeMetaDataEAOFactory.create(dbContext.getEm()).getRecoveryPointIDs();
    }

    /**
     * Returns a List of RecoveryPoint objects that are in any state except
     * deleted.
     * 
     * @return the non-deleted recovery points
     */
    public List<RecoveryPoint> getNondeletedRecoveryPoints() {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk Safe is closed");
	}
	return DiskSafeMetaDataEAOFactory.create(dbContext.getEm()).getNondeletedRecoveryPoints();
    }

    /**
     * Cleans up a recovery point. Incomplete or deleting members whose data
     * still exists in their BlockStore are marked complete. Other such members
     * are deleted if deleting = true, or marked as deleted and left alone if
     * deleting = false.
     * 
     * @param rpID
     * @param deleting
     *            if true, this means the recovery point was being deleted but
     *            was not completely deleted,
     * @return true if the recovery point was deleted, false otherwise.
     * @throws MetaDataException
     */
    public boolean cleanupRecoveryPoint(long rpID, boolean deleting) throws MetaDataException {
	// Everything runs in one transaction. Any BlockStoreException is turned into a
	// MetaDataException carrying rpID, which leaves success false and rolls back all membership
	// changes.
	if (dbContext == null) {
	    throw new IllegalStateException("Disk Safe is closed");
	}
	boolean success = false;
	EntityManager em = dbContext.getEm();
	EntityTransaction txn = em.getTransaction();
	txn.begin();
	try {
	    RecoveryPoint rp = DiskSafeMetaDataEAOFactory.create(em).findRecoveryPoint(rpID);
	    if (rp == null) {
		// Rolls back here so that finishTransaction finds no active transaction and only
		// checkpoints.
		txn.rollback();
		return false;
	    }
	    rp.setDbContext(dbContext);
	    BlockStoreManager bsManager = BlockStores.getInstance();
	    boolean deletedRecoveryPoint = false;

	    if (rp.hasMembership()) {
		// If no membership is complete, all memberships are removed
		// when deleting.
		boolean deleteAllMemberships = true;

		for (Iterator<RecoveryPointMembership> iter = rp.getRecoveryPointMemberships().iterator(); iter.hasNext();) {
		    RecoveryPointMembership mem = iter.next();
		    if (mem.getState() == RecoveryPointMembership.MemberState.COMPLETE) {
			deleteAllMemberships = false; // found a complete
						      // membership.
		    }
		    // Only INCOMPLETE and DELETING members are examined. COMPLETE, DELETED and REMOVED
		    // members pass through this loop unchanged.
		    if (mem.getState() == MemberState.INCOMPLETE || mem.getState() == MemberState.DELETING) {
			String deviceID = mem.getUniqueID();
			BlockStoreId bsID = new BlockStoreId(dbContext.getDiskSafePath(), deviceID);
			boolean doExist = false;
			// A missing block store file counts as the data being absent, and getBlockStore is not
			// called for that store.
			if (BlockStores.getFileForBlockStore(bsID).exists()) {
			    BlockStore bs = bsManager.getBlockStore(bsID);
			    try {
				if (bs.doesRecoveryPointExist(mem.getBlockStoreRPID())) {
				    doExist = true;
				}
			    } finally {
				// The borrowed store is returned in finally even if doesRecoveryPointExist throws,
				// so the manager gets it back on every path.
				bsManager.returnBlockStore(bsID, bs);
			    }
			}
			if (doExist == false) {
			    if (deleting) {
				// Only REALLY delete them if deleting == true
				em.remove(mem);
				// Removing through the iterator keeps the membership collection in step with
				// em.remove, without a ConcurrentModificationException.
				iter.remove();
			    } else {
				mem.setState(RecoveryPointMembership.MemberState.DELETED);
				em.merge(mem);
			    }
			} else {
			    // Data is still present in the block store, so the member is kept and promoted to
			    // COMPLETE.
			    mem.setState(RecoveryPointMembership.MemberState.COMPLETE);
			    em.merge(mem);
			    deleteAllMemberships = false;
			}
		    }
		}

		// In deleting mode with no complete member left, the remaining members are removed too,
		// including any DELETED or REMOVED ones. For example, with one REMOVED member and one
		// INCOMPLETE member that has no data, both end up removed and the recovery point itself is
		// deleted.
		if (deleteAllMemberships && deleting) {
		    // the removal of all the members should cause the deletion
		    // of the entire
		    // recovery point.
		    for (Iterator<RecoveryPointMembership> iter = rp.getRecoveryPointMemberships().iterator(); iter
			    .hasNext();) {
			RecoveryPointMembership mem = iter.next();
			em.remove(mem);
			iter.remove();
		    }
		}
	    }

	    // Also applies to a point that had no memberships from the start. A point that keeps any
	    // membership stays, and clearInProcess is called on it.
	    if (rp.hasMembership() == false) {
		em.remove(rp);
		deletedRecoveryPoint = true;
	    } else {
		rp.clearInProcess();
	    }
	    success = true;
	    return deletedRecoveryPoint;
	} catch (BlockStoreException ex) {
	    throw new MetaDataException(ex, FAILED_TO_CLEAN_UP_RECOVERY_POINT, rpID);
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    public EncryptionType getEncryptionType() {
	return encType;
    }

    // No open check and no transaction. create calls it inside its own transaction, before the
    // record is stored.
    public void setEncryptionType(EncryptionType encType) {
	this.encType = encType;
    }

    // Uses merge rather than persist, so adding a device whose identity already exists updates
    // that row instead of failing on a duplicate.
    public void addDevice(String uniqueID, DeviceType deviceType, ContentType contentType, boolean enabled) {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	EntityManager em = dbContext.getEm();
	EntityTransaction txn = em.getTransaction();
	boolean success = false;
	txn.begin();
	try {
	    Device device = new Device();
	    device.setEnabled(enabled);
	    device.setDeviceType(deviceType);
	    device.setContentType(contentType);
	    device.setUniqueID(uniqueID);
	    em.merge(device);
	    success = true;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    // The device is merged in its own transaction. The caller's object is not made managed; merge
    // works on a managed copy.
    public void addDevice(Device device) {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	EntityManager em = dbContext.getEm();
	EntityTransaction txn = em.getTransaction();
	boolean success = false;
	txn.begin();
	try {
	    em.merge(device);
	    success = true;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    // Same steps as addDevice(Device): a merge in its own transaction, for updating a device
    // already stored.
    public void mergeDevice(Device device) {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	EntityManager em = dbContext.getEm();
	EntityTransaction txn = em.getTransaction();
	boolean success = false;
	txn.begin();
	try {
	    em.merge(device);
	    success = true;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    // Inside one transaction, it marks every membership of the device REMOVED, may mark affected
    // recovery points DELETED, flags the device removed, and deletes its block store file. An
    // unknown device ID skips the metadata steps but still deletes the file.
    public void removeDevice(String deviceID) throws MetaDataException {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	EntityManager em = dbContext.getEm();
	EntityTransaction txn = em.getTransaction();
	boolean success = false;
	txn.begin();
	try {
	    Device dev = em.find(Device.class, deviceID);
	    if (dev != null) {
		// Mark all memberships as removed
		Iterator<RecoveryPointMembership> memIter = dev.getRecoveryPointMemberships().iterator();
		while (memIter.hasNext()) {
		    RecoveryPointMembership mem = memIter.next();
		    mem.setState(RecoveryPointMembership.MemberState.REMOVED);
		    RecoveryPoint rp = mem.getRecoveryPoint();
		    if (rp.getState() != RecoveryPointState.DELETED) {
			// Becomes true when some membership of the point is neither DELETED nor REMOVED. Only
			// when it stays false is the point marked DELETED. The membership just set to REMOVED
			// already counts as removed.
			boolean allRemoved = false;
			for (RecoveryPointMembership otherMem : rp.getRecoveryPointMemberships()) {
			    if (otherMem.getState() != RecoveryPointMembership.MemberState.DELETED
				    && otherMem.getState() != RecoveryPointMembership.MemberState.REMOVED) {

				allRemoved = true;
			    }
			}
			if (allRemoved == false) {
			    rp.setState(RecoveryPointState.DELETED);
			}
		    }
		}

		// The device row is kept and flagged, so getAllDevices still returns it and
		// getNonremovedDevices does not.
		dev.setRemoved();
	    }
	    // delete the physical store
	    File storeFile = BlockStores.getFileForBlockStore(new BlockStoreId(dbContext.getDiskSafePath(), deviceID));
	    if (storeFile.exists()) {
		storeFile.delete();
	    }
	    // if we STILL couldn't delete, then throw the error
	    if (storeFile.exists()) {
		throw new MetaDataException(FAILED_TO_DELETE_FILE, storeFile.toString());
	    }
	    success = true;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}

	// Delete the block store file again once the transaction is finished
	BlockStoreId bsID = new BlockStoreId(dbContext.getDiskSafePath(), deviceID);
	File storeFile = BlockStores.getFileForBlockStore(bsID);
	storeFile.delete();
    }

    /**
     * Returns a VacuumHandle for the device represented by the uniqueID that
     * allows for control and monitoring of the vacuum process.
     * 
     * @param deviceID
     *            the uniqueID of the device to be vacuumed.
     * @return the vacuum handle
     */
    public VacuumHandle startVacuum(String deviceID) throws MetaDataException {
	// Takes the one-writer lock before building the handle, and keeps it until close. If the lock
	// is unavailable, this throws and no handle is created.
	BlockStoreId blockStoreID = new BlockStoreId(dbContext.getDiskSafePath(), deviceID);
	lockOneWriterLock();
	return new VacuumHandle(BlockStores.getInstance(), blockStoreID);

    }

    public void disableDevice(String deviceID) throws MetaDataException {
	setDeviceState(deviceID, false);
    }

    public void enableDevice(String deviceID) throws MetaDataException {
	setDeviceState(deviceID, true);
    }

    // A missing device throws inside the transaction, so nothing is committed.
    public void setDeviceState(String deviceID, Boolean enabled) throws MetaDataException {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	EntityManager em = dbContext.getEm();
	EntityTransaction txn = em.getTransaction();
	boolean success = false;
	txn.begin();
	try {
	    DiskSafeMetaDataEAO dsDAO = DiskSafeMetaDataEAOFactory.create(em);
	    Device device = dsDAO.findDevice(deviceID);
	    if (device == null) {
		throw new MetaDataException(DISK_SAFE_DOES_NOT_CONTAIN_DEVICE, deviceID);
	    }
	    device.setEnabled(enabled);
	    em.merge(device);
	    success = true;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    /**
     * 
     * @return true if all found devices should be backed up.
     */
    public boolean getBackupAllFoundDevices() {
	return backupAllFoundDevices;
    }

    /**
     * Sets whether or not all found devices should be backed up.
     * 
     * @param backupAllFoundDevices
     */
    public void setBackupAllFoundDevices(boolean backupAllFoundDevices) {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	EntityManager em = dbContext.getEm();
	boolean success = false;
	EntityTransaction txn = em.getTransaction();
	txn.begin();
	try {
	    this.backupAllFoundDevices = backupAllFoundDevices;
	    success = true;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    public boolean shouldBackupDevice(String deviceID) {
	// Answered before the open check, so it returns true even on a closed disk safe while every
	// found device is to be backed up.
	if (backupAllFoundDevices) {
	    return true;
	}
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	DiskSafeMetaDataEAO dsDAO = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());
	Device device = dsDAO.findDevice(deviceID);
	// With selective backup, a device the disk safe has never recorded is not backed up.
	if (device == null) {
	    return false;
	}
	return device.isEnabled();
    }

    public Device getDevice(String deviceID) {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	DiskSafeMetaDataEAO dsDAO = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());
	return dsDAO.findDevice(deviceID);
    }

    public List<Device> getAllDevices() {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	DiskSafeMetaDataEAO dsDAO = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());
	return dsDAO.getAllDevices();

    }

    public List<Device> getNonremovedDevices() {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	DiskSafeMetaDataEAO dsDAO = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());
	return dsDAO.getNonremovedDevices();
    }

    /**
     * Looks through the devices in the disk safe and tests to see if all of
     * them are disabled. This returns false if backupAllFoundDevices is true
     * because that implies that SOME device exists on the system that should
     * be backed up. It also returns false if there are no non-removed devices.
     * 
     * @return true if all devices that should be backed up are disabled.
     */
    public boolean allSelectedDevicesDisabled() {
	// Like shouldBackupDevice, this returns before the open check.
	if (backupAllFoundDevices) {
	    return false;
	}
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	DiskSafeMetaDataEAO dsDAO = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());
	List<Device> devices = dsDAO.getNonremovedDevices();
	if (devices.isEmpty()) {
	    return false;
	} else {
	    for (Device device : devices) {
		if (device.isEnabled()) {
		    return false;
		}
	    }
	    return true;
	}
    }

    public CompressionType getCompType() {
	return compType;
    }

    public int getCompLevel() {
	return compLevel;
    }

    // Changes only the settings that future recovery points copy. Existing points keep the
    // compression type they were created with.
    public void setCompression(CompressionType type, Integer level) {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	// QuickLZ always gets level 1, whatever level the caller passed.
	if (type == CompressionType.QUICKLZ) {
	    level = 1;
	}
	EntityManager em = dbContext.getEm();
	boolean success = false;
	EntityTransaction txn = em.getTransaction();
	txn.begin();
	try {
	    compType = type;
	    // A null level is stored as 0. For example, QUICKLZ with level 9 stores 1, and any other
	    // type with null stores 0.
	    compLevel = (level != null) ? level : 0;
	    success = true;
	} finally {
	    finishTransaction(success, txn, dbContext);
	}
    }

    public long getSizeInBytes() {
	if (dbContext == null) {
	    throw new IllegalStateException(DISK_SAFE_IS_CLOSED);
	}
	return getSizeInBytesForPath(dbContext.getDiskSafePath());
    }

    // Recursively adds up file lengths under the path. Directories themselves count as 0, and an
    // empty directory returns 0.
    private long getSizeInBytesForPath(File path) {
	long size = 0;
	if (path.isDirectory()) {
	    for (String subfile : path.list()) {
		size += getSizeInBytesForPath(new File(path, subfile));
	    }
	} else {
	    size += path.length();
	}
	return size;
    }

    // Adds up block store counters for every device, including removed ones, because getAllDevices
    // is used. It then includes the total on-disk size of the disk safe.
    public DiskSafeSizeStats getSizeStats() throws MetaDataException {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	DiskSafeMetaDataEAO dsdaoImpl = DiskSafeMetaDataEAOFactory.create(dbContext.getEm());

	long blocksBytes = 0;
	long blocksCount = 0;
	long freeListCount = 0;
	long freeListBytes = 0;
	long pageCount = 0;
	long pageCountBytes = 0;

	List<Device> devices = dsdaoImpl.getAllDevices();
	for (Device device : devices) {
	    BlockStoreId bsId = new BlockStoreId(dbContext.getDiskSafePath(), device.getUniqueID());
	    BlockStore bs = null;

	    try {
		bs = BlockStores.getInstance().getBlockStore(bsId);
		freeListCount += bs.getFreeListCount();
		freeListBytes += bs.getFreeListBytes();

		pageCount += bs.getPageCount();
		pageCountBytes += bs.getPageCountBytes();

		BlockStoreInfo.HeaderStats stats = bs.getHeaderStats();
		blocksBytes += stats.getBlockBytesInStore();
		blocksCount += stats.getBlocksInStore();
	    } catch (BlockStoreException ex) {
		// a block store that cannot be read is left out of the totals
	    } finally {
		if (bs != null) {
		    try {
			BlockStores.getInstance().returnBlockStore(bsId, bs);
		    } catch (BlockStoreException ex) {
			// Unlike a read failure, a failure to return a borrowed store aborts the whole
			// calculation.
			throw new MetaDataException(ex, COULD_NOT_RETURN_BLOCK_STORE);
		    }
		}
	    }
	}

	return new DiskSafeSizeStats(getSizeInBytes(), blocksCount, blocksBytes, freeListCount, freeListBytes,
		pageCount, pageCountBytes);
    }

    private void setDiskSafeLockHolder(IDiskSafeLockHolder dsLockHolder) {
	this.dsLockHolder = dsLockHolder;
    }

    @Override
    public String toString() {
	// Needs an open disk safe, because getRecoveryPoints throws when closed. The output has one
	// line per recovery point.
	StringBuffer strbuff = new StringBuffer();

	for (RecoveryPoint rp : getRecoveryPoints()) {
	    strbuff.append(rp.toString());
	    strbuff.append("\n");
	}
	return strbuff.toString();
    }

    // COUNT(*) yields a Long, which is cast directly. NoResultException is mapped to 0, the same
    // as in every count method below.
    public Long getDatabaseCount(DatabaseInstance instance) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_DATABASES_COUNT_BY_INSTANCE_QUERY);
	query.setParameter(DATABASE_INSTANCE_QUERY_PARAM, instance);
	try {
	    return (Long) query.getSingleResult();
	} catch (NoResultException ex) {
	    return 0L;
	}
    }

    public List<Database> getDatabases(DatabaseInstance instance) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_DATABASES_BY_INSTANCE_QUERY);
	query.setParameter(DATABASE_INSTANCE_QUERY_PARAM, instance);
	return query.getResultList();
    }

    // firstResult is a zero-based offset and maxResults caps the rows. For example, 20 and 10
    // return rows 21 to 30. The query has no ORDER BY, so which rows fall on a page depends on the
    // database's result order.
    public List<Database> getDatabases(DatabaseInstance instance, int firstResult, int maxResults) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_DATABASES_BY_INSTANCE_QUERY);
	query.setParameter(DATABASE_INSTANCE_QUERY_PARAM, instance);
	query.setFirstResult(firstResult);
	query.setMaxResults(maxResults);
	return query.getResultList();
    }

    // Counts tables for one database with the named COUNT query.
    public Long getTableCount(Database database) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_TABLES_COUNT_BY_DATABASE_QUERY);
	query.setParameter(DATABASE_QUERY_PARAM, database);
	try {
	    return (Long) query.getSingleResult();
	} catch (NoResultException ex) {
	    return 0L;
	}
    }

    public List<DatabaseTable> getTables(Database database) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_TABLES_BY_DATABASE_QUERY);
	query.setParameter(DATABASE_QUERY_PARAM, database);
	return query.getResultList();
    }

    // Paged form of getTables, with the same offset and limit rules as getDatabases.
    public List<DatabaseTable> getTables(Database database, int firstResult, int maxResults) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_TABLES_BY_DATABASE_QUERY);
	query.setParameter(DATABASE_QUERY_PARAM, database);
	query.setFirstResult(firstResult);
	query.setMaxResults(maxResults);
	return query.getResultList();
    }

    // Counts views for one database with the named COUNT query.
    public Long getViewCount(Database database) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_VIEWS_COUNT_BY_DATABASE_QUERY);
	query.setParameter(DATABASE_QUERY_PARAM, database);
	try {
	    return (Long) query.getSingleResult();
	} catch (NoResultException ex) {
	    return 0L;
	}
    }

    public List<DatabaseView> getViews(Database database) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_VIEWS_BY_DATABASE_QUERY);
	query.setParameter(DATABASE_QUERY_PARAM, database);
	return query.getResultList();
    }

    // Paged form of getViews, with the same offset and limit rules as getDatabases.
    public List<DatabaseView> getViews(Database database, int firstResult, int maxResults) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_VIEWS_BY_DATABASE_QUERY);
	query.setParameter(DATABASE_QUERY_PARAM, database);
	query.setFirstResult(firstResult);
	query.setMaxResults(maxResults);
	return query.getResultList();
    }

    // Counts stored procedures for one database with the named COUNT query.
    public Long getStoredProcedureCount(Database database) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_STORED_PROCEDURES_COUNT_BY_DATABASE_QUERY);
	query.setParameter(DATABASE_QUERY_PARAM, database);
	try {
	    return (Long) query.getSingleResult();
	} catch (NoResultException ex) {
	    return 0L;
	}
    }

    public List<DatabaseStoredProcedure> getStoredProcedures(Database database) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_STORED_PROCEDURES_BY_DATABASE_QUERY);
	query.setParameter(DATABASE_QUERY_PARAM, database);
	return query.getResultList();
    }

    // Paged form of getStoredProcedures, with the same offset and limit rules as getDatabases.
    public List<DatabaseStoredProcedure> getStoredProcedures(Database database, int firstResult, int maxResults) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_STORED_PROCEDURES_BY_DATABASE_QUERY);
	query.setParameter(DATABASE_QUERY_PARAM, database);
	query.setFirstResult(firstResult);
	query.setMaxResults(maxResults);
	return query.getResultList();
    }

    // Counts constraints for one table, binding the table entity under TABLE_QUERY_PARAM.
    public Long getConstraintCount(DatabaseTable table) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_CONSTRAINTS_COUNT_BY_TABLE_QUERY);
	query.setParameter(TABLE_QUERY_PARAM, table);
	try {
	    return (Long) query.getSingleResult();
	} catch (NoResultException ex) {
	    return 0L;
	}
    }

    public List<DatabaseTableConstraint> getConstraints(DatabaseTable table) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_CONSTRAINTS_BY_TABLE_QUERY);
	query.setParameter(TABLE_QUERY_PARAM, table);
	return query.getResultList();
    }

    // Paged form of getConstraints, with the same offset and limit rules as getDatabases.
    public List<DatabaseTableConstraint> getConstraints(DatabaseTable table, int firstResult, int maxResults) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_CONSTRAINTS_BY_TABLE_QUERY);
	query.setParameter(TABLE_QUERY_PARAM, table);
	query.setFirstResult(firstResult);
	query.setMaxResults(maxResults);
	return query.getResultList();
    }

    // Counts indexes for one table, binding the table entity under TABLE_QUERY_PARAM.
    public Long getIndexCount(DatabaseTable table) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_INDEXES_COUNT_BY_TABLE_QUERY);
	query.setParameter(TABLE_QUERY_PARAM, table);
	try {
	    return (Long) query.getSingleResult();
	} catch (NoResultException ex) {
	    return 0L;
	}
    }

    public List<DatabaseTableIndex> getIndexes(DatabaseTable table) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_INDEXES_BY_TABLE_QUERY);
	query.setParameter(TABLE_QUERY_PARAM, table);
	return query.getResultList();
    }

    // Paged form of getIndexes, with the same offset and limit rules as getDatabases.
    public List<DatabaseTableIndex> getIndexes(DatabaseTable table, int firstResult, int maxResults) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_INDEXES_BY_TABLE_QUERY);
	query.setParameter(TABLE_QUERY_PARAM, table);
	query.setFirstResult(firstResult);
	query.setMaxResults(maxResults);
	return query.getResultList();
    }

    // Counts triggers for one table with the named COUNT query, which is registered under this
    // constant's value.
    public Long getTriggerCount(DatabaseTable table) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_TRIGGERS_COUNT_BY_TABLE_QUERY);
	query.setParameter(TABLE_QUERY_PARAM, table);
	try {
	    return (Long) query.getSingleResult();
	} catch (NoResultException ex) {
	    return 0L;
	}
    }

    public List<DatabaseTableTrigger> getTriggers(DatabaseTable table) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_TRIGGERS_BY_TABLE_QUERY);
	query.setParameter(TABLE_QUERY_PARAM, table);
	return query.getResultList();
    }

    // Paged form of getTriggers, with the same offset and limit rules as getDatabases.
    public List<DatabaseTableTrigger> getTriggers(DatabaseTable table, int firstResult, int maxResults) {
	if (dbContext == null) {
	    throw new IllegalStateException("Disk safe is closed.");
	}
	Query query = dbContext.getEm().createNamedQuery(SELECT_TRIGGERS_BY_TABLE_QUERY);
	query.setParameter(TABLE_QUERY_PARAM, table);
	query.setFirstResult(firstResult);
	query.setMaxResults(maxResults);
	return query.getResultList();
    }

}

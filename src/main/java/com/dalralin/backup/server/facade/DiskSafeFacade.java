/*
 * Wraps every server-side operation on a disk safe behind static methods that take a
 * DiskSafePointer entity. Each method borrows the safe's DiskSafeMetaData from DiskSafeManager by
 * the pointer's directory, does one read or write, and hands the metadata back in a finally block.
 * Browsing methods also open a recovery point for reading and close it before the metadata goes
 * back. MetaDataException and PersistenceException are rethrown as DiskSafeException carrying one
 * of the message keys declared below. Most methods refuse a pointer whose open flag is false; open
 * and close set that flag and merge it through EntityManagerFacade, and other helpers convert
 * protocol enums and query policy tasks.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableConstraint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * There is no instance state: every member used by the operations is static. Calls for different
 * safes share only what DiskSafeManager.getInstance, EntityManagerFacade, NativeDiskCache and the
 * task scheduler hold.
 */
public class DiskSafeFacade {

    /**
     * Used only by getFileSystemEntries, which logs and skips a directory entry whose inode cannot
     * be read instead of failing the whole listing.
     */
    private static final Logger logger = LoggerFactory
            .getLogger(DiskSafeFacade.class);
    protected static EntityManagerFacade emf = null;
    /**
     * Each key below is paired by its annotation with a default English text. The {n} placeholders
     * are filled from the extra arguments given to DiskSafeException or the logger; for example,
     * this key receives the pointer's disk safe path as {0}.
     */
    @I18NMessage("Could not read disk safe meta data for Disk Safe ''{0}''")
    public static final String COULD_NOT_READ_DISK_SAFE_METADATA = "Errors.Main.could-not-read-disk-safe-metadata";
    @I18NMessage("Could not create disk safe")
    public static final String COULD_NOT_CREATE_DISK_SAFE = "Errors.Main.could-not-create-disk-safe";
    @I18NMessage("Could not open disk safe")
    public static final String COULD_NOT_OPEN_DISK_SAFE = "Errors.Main.could-not-open-disk-safe";
    @I18NMessage("Could not delete disk safe")
    public static final String COULD_NOT_DELETE_DISK_SAFE = "Errors.Main.could-not-delete-disk-safe";
    @I18NMessage("Could not add device to disk safe")
    public static final String COULD_NOT_ADD_DEVICE_TO_DISK_SAFE = "Errors.Main.could-not-add-device-to-disk-safe";
    
    @I18NMessage("Could not disable device")
    public static final String COULD_NOT_DISABLE_DEVICE = "Errors.Main.could-not-disable-device";
    
    @I18NMessage("Could not close disk safe")
    public static final String COULD_NOT_CLOSE_DISK_SAFE = "Errors.Main.could-not-close-disk-safe";
    @I18NMessage("Device already exists in disk safe")
    public static final String DEVICE_ALREADY_EXISTS_IN_DISK_SAFE = "Errors.Main.device-already-exists-in-disk-safe";
    @I18NMessage("Could not change compression settings")
    public static final String COULD_NOT_CHANGE_COMPRESSION_SETTINGS = "Errors.Main.could-not-change-compression-settings";
    @I18NMessage("Could not remove device from disk safe")
    public static final String COULD_NOT_REMOVE_DEVICE_FROM_DISK_SAFE = "Errors.Main.could-not-remove-device-from-disk-safe";
    @I18NMessage("Could not update disk safe information")
    public static final String COULD_NOT_UPDATE_DISK_SAFE_INFO = "Errors.Main.could-not-update-disk-safe-info";
    @I18NMessage("Could not update agent information")
    public static final String COULD_NOT_UPDATE_AGENT_INFO = "Errors.Main.could-not-update-agent-info";
    @I18NMessage("Could not update policy information")
    public static final String COULD_NOT_UPDATE_POLICY_INFO = "Errors.Main.could-not-update-policy-info";
    @I18NMessage("Could not update volume information")
    public static final String COULD_NOT_UPDATE_VOLUME_INFO = "Errors.Main.could-not-update-volume-info";
    @I18NMessage("Disk safe is closed")
    public static final String DISK_SAFE_IS_CLOSED = "Errors.Main.disk-safe-is-closed";
    
    @I18NMessage("Could not read recovery point")
    public static final String COULD_NOT_READ_RECOVERY_POINT = "Errors.Main.could-not-read-recovery-point";
    @I18NMessage("Could not get file system")
    public static final String COULD_NOT_GET_FILESYSTEM = "Errors.Main.could-not-get-filesystem";
    /**
     * Filled with the original, untokenized path string passed to the directory-browsing methods.
     */
    @I18NMessage("{0} is not a directory")
    public static final String PATH_IS_NOT_A_DIRECTORY = "Errors.Main.path-is-not-a-directory";
    @I18NMessage("Could not read inode for file ({0})")
    public static final String COULD_NOT_READ_INODE_FOR_FILE = "Errors.Main.could-not-read-inode-for-file";
    
    /**
     * Takes the entry name as {0} and the directory path as {1}, matching the argument order of
     * the logger call in getFileSystemEntries.
     */
    @I18NMessage("Could not read inode for file ({0}) in directory ({1})")
    public static final String COULD_NOT_READ_INODE_FOR_FILE_IN_DIRECTORY = "Errors.Main.could-not-read-inode-for-file-in-directory";
    
    @I18NMessage("Could not remove disk safe") 
    public static final String COULD_NOT_REMOVE_DISK_SAFE = "Errors.Main.could-not-remove-disk-safe";
    
    @I18NMessage("Could not merge recovery points")
    public static final String COULD_NOT_MERGE_RECOVERY_POINTS = "Errors.Main.could-not-merge-recovery-points";
    
    @I18NMessage("Cannot remove last recovery point")
    public static final String CANNOT_REMOVE_LAST_RECOVERY_POINT = "Errors.Main.cannot-remove-last-recovery-point";
    /**
     * Lock and unlock failures pass the recovery point ID as {0} and the pointer's description as
     * {1}.
     */
    @I18NMessage("Could not lock recovery point #{0} in disk safe ({1})")
    public static final String COULD_NOT_LOCK_RECOVERY_POINT_IN_DISK_SAFE = "Errors.Main.could-not-lock-recovery-point-in-disk-safe";
    
    @I18NMessage("Could not unlock recovery point #{0} in disk safe ({1})")
    public static final String COULD_NOT_UNLOCK_RECOVERY_POINT_IN_DISK_SAFE = "Errors.Main.could-not-unlock-recovery-point-in-disk-safe";
    
	@I18NMessage("Could not open recovery point #{0} in disk safe ({1})")
	public static final String COULD_NOT_OPEN_RECOVERY_POINT_IN_DISK_SAFE = "Errors.Main.could-not-open-recovery-point-in-disk-safe";

	@I18NMessage("IO error reading directory \"{0}\"")
	public static final String IO_ERROR_READING_DIRECTORY = "Errors.DiskSafe.io-error-reading-directory";
    
    @I18NMessage("Could not read size stats from disk safe")
    public static final String COULD_NOT_READ_SIZE_STATS_FROM_DISK_SAFE = "Errors.Main.could-not-read-size-stats-from-disk-safe";
    
    // DATABASES
    @I18NMessage("Could not read databases from disk safe")
    public static final String COULD_NOT_READ_DATABASES_FROM_DISK_SAFE = "Errors.Main.could-not-read-databases-from-disk-safe";
    
    @I18NMessage("Could not read database tables from disk safe")
    public static final String COULD_NOT_READ_DATABASE_TABLES_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-tables-from-disk-safe";
    
    @I18NMessage("Could not read database views from disk safe")
    public static final String COULD_NOT_READ_DATABASE_VIEWS_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-views-from-disk-safe";
    
    @I18NMessage("Could not read database stored procedures from disk safe")
    public static final String COULD_NOT_READ_DATABASE_STORED_PROCEDURES_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-stored-procedures-from-disk-safe";
    
    @I18NMessage("Could not read database table constraints from disk safe")
    public static final String COULD_NOT_READ_DATABASE_TABLE_CONSTRAINTS_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-table-constraints-from-disk-safe"; 
    
    @I18NMessage("Could not read database table indexes from disk safe")
    public static final String COULD_NOT_READ_DATABASE_TABLE_INDEXES_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-table-indexes-from-disk-safe";
    
    @I18NMessage("Could not read database table triggers from disk safe")
    public static final String COULD_NOT_READ_DATABASE_TABLE_TRIGGERS_FROM_DISK_SAFE = "Errors.Main.could-not-read-database-table-triggers-from-disk-safe";
    
    public DiskSafeFacade() {

    }

    /**
     * Creates the safe's metadata on disk with the chosen encryption, then writes compression, the
     * backup-all flag, the description and the optional agent and volume records into it. The
     * pointer entity is persisted only after all of those writes succeed. The pointer's open flag
     * is not changed here.
     */
    public static void createDiskSafe(DiskSafePointer diskSafePointer,
            EncryptionType encryptionType, CompressionType compressionType,
            Integer compressionLevel, Boolean backupAllDevices, Agent agent,
            Volume volume) throws DiskSafeException {
        File diskSafeDirectory = diskSafePointer.getDiskSafeFile();
        DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            // Encryption is fixed at creation; compression is set afterwards and can later be
            // changed through setCompression.
            meta = diskSafeMgr.createDiskSafe(diskSafeDirectory, encryptionType);
            meta.setCompression(compressionType, compressionLevel);
            meta.setBackupAllFoundDevices(backupAllDevices);
            meta.setLastKnownDiskSafeInfo(diskSafePointer.getDescription());
            // A null agent or volume simply leaves that record unwritten in the metadata; creation
            // still succeeds.
            if (agent != null) {
                meta.setLastAssociatedAgentInfo(agent.getId(),
                        agent.getHostname(), agent.getPortNumber());
            }
            if (volume != null) {
                meta.setLastAssociatedVolumeInfo(volume.getId(), volume.getDescription());
            }

            // Persisting comes last, so a metadata failure on any step above throws before the
            // pointer row is stored.
            EntityManagerFacade.persist(diskSafePointer);
        } catch (MetaDataException ex) {
            throw new DiskSafeException(ex, DiskSafeFacade.COULD_NOT_CREATE_DISK_SAFE);
        } catch (PersistenceException ex) {
        	throw new DiskSafeException(ex, DiskSafeFacade.COULD_NOT_CREATE_DISK_SAFE);
		} finally {
            // meta is non-null only if createDiskSafe returned, so a failure inside createDiskSafe
            // skips the hand-back. A persistence failure still returns the created metadata.
            if (meta != null) {
            	diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
            }
        }
    }

    /**
     * Lists the safe's devices, excluding those marked removed. The list is taken from the
     * metadata before the metadata is handed back in finally.
     */
    public static List<Device> getDevicesForDiskSafe(DiskSafePointer diskSafePointer) throws DiskSafeException {
    	// This open-flag check is repeated at the top of nearly every metadata method below; a
    	// closed pointer never touches the DiskSafeManager.
    	if(!diskSafePointer.isOpen()) {
    		throw new DiskSafeException(DiskSafeFacade.DISK_SAFE_IS_CLOSED);
    	}
        File diskSafeDirectory = diskSafePointer.getDiskSafeFile();
        DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;

        try {
            meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
            return meta.getNonremovedDevices();
        } catch(MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_READ_DISK_SAFE_METADATA, 
                    diskSafePointer.getDiskSafePath());
        } finally {
            if (meta != null) {
                diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
            }
        }
    }
    
    /**
     * The disk safe's stored flag: whether its policy backs up every device found.
     */
    public static Boolean backupAllDevices(DiskSafePointer dsPtr) throws DiskSafeException {
    	if(!dsPtr.isOpen()) {
    		throw new DiskSafeException(DiskSafeFacade.DISK_SAFE_IS_CLOSED);
    	}
        DiskSafeManager manager = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            meta = manager.openDiskSafe(dsPtr.getDiskSafeFile());
            return meta.getBackupAllFoundDevices();
        } catch(MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_READ_DISK_SAFE_METADATA, dsPtr.getDiskSafePath());
        } finally {
            if (meta != null) {
                manager.returnDiskSafe(dsPtr.getDiskSafeFile(), meta);
            }
        }
    }
    /**
     * Converts the protocol device and content types, where unrecognised values become UNKNOWN,
     * then delegates to the String-based overload. That overload repeats the open check and
     * unboxes isRemovable, so a null isRemovable throws NullPointerException there.
     */
    public static void addDeviceToDiskSafe(DiskSafePointer diskSafePointer,
            DeviceProto.DeviceInfo deviceInfo, Boolean isRemovable) throws DiskSafeException {
    	if(!diskSafePointer.isOpen()) {
    		throw new DiskSafeException(DiskSafeFacade.DISK_SAFE_IS_CLOSED);
    	}
        
        Device.DeviceType deviceType = convertDeviceType(deviceInfo
                .getDeviceType());
        Device.ContentType contentType = convertContentType(deviceInfo
                .getContentType());
        addDeviceToDiskSafe(diskSafePointer, deviceInfo.getContentId(),
                deviceType, contentType, isRemovable);
    }
    
    /**
     * Hands the whole Device entity to the metadata's mergeDevice. Failures are reported under the
     * add-device key.
     */
    public static void mergeDevice(DiskSafePointer diskSafePointer,
    		Device device) throws DiskSafeException { 
    	
    	if(!diskSafePointer.isOpen()) {
    		throw new DiskSafeException(DiskSafeFacade.DISK_SAFE_IS_CLOSED);
    	}
        File diskSafeDirectory = diskSafePointer.getDiskSafeFile();
        DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
            meta.mergeDevice(device);
        } catch (MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_ADD_DEVICE_TO_DISK_SAFE);
        } finally {
            if (meta != null) {
                diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
            }
        }
    	
    }

    /**
     * Records a device in the metadata, keyed by contentId.
     */
    public static void addDeviceToDiskSafe(DiskSafePointer diskSafePointer,
            String contentId, 
            Device.DeviceType deviceType,
            Device.ContentType contentType, Boolean isRemovable) throws DiskSafeException {
    	if(!diskSafePointer.isOpen()) {
    		throw new DiskSafeException(DiskSafeFacade.DISK_SAFE_IS_CLOSED);
    	}
    	
        File diskSafeDirectory = diskSafePointer.getDiskSafeFile();
        DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
            // booleanValue unboxes the flag; a null isRemovable throws NullPointerException here.
            // That exception is not a MetaDataException, so it is not wrapped, but finally still
            // returns the metadata.
            meta.addDevice(contentId, deviceType, contentType, isRemovable.booleanValue());
        } catch (MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_ADD_DEVICE_TO_DISK_SAFE);
        } finally {
            if (meta != null) {
                diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
            }
        }
    }
    
    /**
     * Removal is by the device's unique ID, so any Device object carrying the same ID removes the
     * stored record.
     */
    public static void removeDeviceFromDiskSafe(DiskSafePointer diskSafePointer, Device device) throws DiskSafeException {
    	
    	if(!diskSafePointer.isOpen()) {
    		throw new DiskSafeException(DiskSafeFacade.DISK_SAFE_IS_CLOSED);
    	}

    	
        File diskSafeDirectory = diskSafePointer.getDiskSafeFile();
        DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
            meta.removeDevice(device.getUniqueID());
        } catch (MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_REMOVE_DEVICE_FROM_DISK_SAFE);
        } finally {
            if (meta != null) {
                diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
            }
        }
    }
    
    /**
     * Both disable overloads and both enable overloads funnel into setDeviceState, passing false
     * or true respectively.
     */
    public static void disableDevice(DiskSafePointer diskSafePointer, Device device) throws DiskSafeException {
    	disableDevice(diskSafePointer, device.getUniqueID());
    }

    
    public static void disableDevice(DiskSafePointer diskSafePointer, String contentID) throws DiskSafeException {
    	
    	setDeviceState(diskSafePointer, contentID, false);
    	
    }
    
    public static void enableDevice(DiskSafePointer diskSafePointer, Device device) throws DiskSafeException {
    	enableDevice(diskSafePointer, device.getUniqueID());
    }
    
    public static void enableDevice(DiskSafePointer diskSafePointer, String contentID) throws DiskSafeException {
    	setDeviceState(diskSafePointer, contentID, true);
    }
    /**
     * Shared by enable and disable. A failure in either direction is reported under the
     * COULD_NOT_DISABLE_DEVICE key.
     */
    public static void setDeviceState(DiskSafePointer diskSafePointer, String contentID, Boolean state) throws DiskSafeException {
    	
    	if(!diskSafePointer.isOpen()) {
    		throw new DiskSafeException(DiskSafeFacade.DISK_SAFE_IS_CLOSED);
    	}
    	  File diskSafeDirectory = diskSafePointer.getDiskSafeFile();
          DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
          DiskSafeMetaData meta = null;
          try {
              meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
              meta.setDeviceState(contentID, state);
          } catch (MetaDataException ex) {
              throw new DiskSafeException(ex, COULD_NOT_DISABLE_DEVICE);
          } finally {
              if (meta != null) {
                  diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
              }
          }
    	
    }
    

    /**
     * Loads full statistics by default, which opens the safe's metadata whenever the pointer is
     * open.
     */
    public static DiskSafeData getDiskSafeData(DiskSafePointer diskSafePointer) throws DiskSafeException {
    	return getDiskSafeData(diskSafePointer, true);
    }
    /**
     * Builds a DiskSafeData in two layers. Pointer fields are copied whenever the pointer is
     * non-null. Metadata figures such as recovery point count, devices, encryption, compression,
     * size and size stats are added only when the pointer is open and loadStats is true. A null
     * pointer yields an empty DiskSafeData. A closed pointer yields description, location and
     * agent but no counts.
     */
    public static DiskSafeData getDiskSafeData(DiskSafePointer diskSafePointer, boolean loadStats) throws DiskSafeException {
    	DiskSafeData data = new DiskSafeData();
    	if(diskSafePointer != null) {
        	data.setAgent(diskSafePointer.getAgent());
        	data.setVolume(diskSafePointer.getVolume());
        	data.setDescription(diskSafePointer.getDescription());
        	data.setId(diskSafePointer.getId());
        	data.setLocation(diskSafePointer.getFullDiskSafePath());
        	data.setOpen(diskSafePointer.getOpen());
        }
        // Skipping this block when loadStats is false lets list views avoid opening every safe;
        // see getDiskSafes.
        if(diskSafePointer != null && diskSafePointer.getOpen() && loadStats) {
            File diskSafeDirectory = diskSafePointer.getDiskSafeFile();
            DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
            DiskSafeMetaData meta = null;
            try {
                meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
                data.setRecoveryPointCount(meta.getRecoveryPointCount());
                data.setDeviceCount(meta.getNonremovedDevices().size());
                data.setEncryptionType(meta.getEncryptionType());
                data.setCompressionType(meta.getCompType());
                data.setEncryptedKey(meta.getEncryptedKey());
                data.setCompressionLevel(meta.getCompLevel());
                data.setSize(meta.getSizeInBytes());
                data.setStoredDevices(meta.getNonremovedDevices());
                data.setBackupAllDevices(meta.getBackupAllFoundDevices());
                data.setDiskSafeSizeStats(meta.getSizeStats());
                
            } catch(MetaDataException ex) {
                throw new DiskSafeException(ex, COULD_NOT_OPEN_DISK_SAFE);
            } finally {
                if (meta != null) {
                    diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
                }
            }
        }
        
        return data;
    }
    
    /**
     * Unlike most accessors here, a closed pointer raises IllegalStateException rather than
     * DiskSafeException.
     */
    public static DiskSafeSizeStats getSizeData(DiskSafePointer diskSafePointer) throws DiskSafeException {

        if(!diskSafePointer.getOpen()) {
            throw new IllegalStateException("Disk safe is closed");
        }
        File diskSafeDirectory = diskSafePointer.getDiskSafeFile();
        DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
            return meta.getSizeStats();
        } catch(MetaDataException ex) {
            throw new DiskSafeException(COULD_NOT_READ_SIZE_STATS_FROM_DISK_SAFE, ex);
        } finally {
            if (meta != null) {
                diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
            }
        }
    }



    /**
     * Resolves the path in the given recovery point and returns how many entries the directory's
     * inode pointer map holds. It does not read each child's inode. Each stage has its own try so
     * the exception names the failing step: metadata, recovery point, or filesystem lookup.
     */
    public static Integer getDirectoryChildCount(DiskSafePointer pointer, Long recoveryPointID, String path) throws DiskSafeException {
        List<String> tokens = RecoveryPoint.tokenizePath(path);

        DiskSafeManager manager = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        RecoveryPoint recoveryPoint = null;
		FsObject object = null;
		Directory dirObj = null;
		Map<String, InodePtr> inodes;
        try {
	        try {
	            meta = manager.openDiskSafe(pointer.getDiskSafeFile());
	        } catch(MetaDataException ex) {
	            throw new DiskSafeException(ex, COULD_NOT_READ_DISK_SAFE_METADATA, 
	                    pointer.getDiskSafePath());
	        }
	        try {
	        	recoveryPoint = meta.openRecoveryPointForReading(recoveryPointID);
	        } catch(MetaDataException ex) {
	        	throw new DiskSafeException(ex, COULD_NOT_READ_RECOVERY_POINT);
	        }
	        try {
	        	
	        	object = recoveryPoint.openFSObject(tokens);
	        	
	        } catch(MetaDataException ex) {
	        	throw new DiskSafeException(ex, COULD_NOT_GET_FILESYSTEM);
	        }
			
			// instanceof is false for null too, so a lookup that returns null is reported as not a
			// directory rather than failing later.
			if(!(object instanceof Directory)) {
				throw new DiskSafeException(PATH_IS_NOT_A_DIRECTORY, 
						path); 
			}
			dirObj = (Directory) object;
			inodes = dirObj.getInodePtrMap();
        } finally {
	        // The recovery point is closed before the metadata is handed back, the same order used
	        // by every browsing method.
	        if (recoveryPoint != null) {
	        	recoveryPoint.close();
	        }
	        if (meta != null) {
	            manager.returnDiskSafe(pointer.getDiskSafeFile(), meta);
	        }
        }
		
		// The count is taken from the map after the recovery point and metadata have been
		// released.
		return inodes.size();
    }

    /**
     * Builds FileSystemEntry objects for a directory whose name-to-InodePtr map the caller already
     * holds, the shape getDirectoryEntriesFast returns. path must name that directory, because its
     * tokens are passed with each InodePtr to openFSInodeFast. A null map throws
     * NullPointerException before anything is opened.
     */
    public static List<FileSystemEntry> getFileSystemEntries(DiskSafePointer pointer, Long recoveryPointID, String path, Map<String, InodePtr> inodes) throws DiskSafeException {
    	List<FileSystemEntry> entries = new ArrayList<>(inodes.size());
    	List<String> tokens = RecoveryPoint.tokenizePath(path);
        DiskSafeManager manager = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        RecoveryPoint recoveryPoint = null;
        
        try {
	        try {
	            meta = manager.openDiskSafe(pointer.getDiskSafeFile());
	        } catch(MetaDataException ex) {
	            throw new DiskSafeException(ex, COULD_NOT_READ_DISK_SAFE_METADATA, 
	                    pointer.getDiskSafePath());
	        }
	        try {
	        	recoveryPoint = meta.openRecoveryPointForReading(recoveryPointID);
	        } catch (MetaDataException ex) {
	        	throw new DiskSafeException(ex, COULD_NOT_READ_RECOVERY_POINT);
	        }
        	
        	// Order follows the map's key iteration. An entry whose inode cannot be read is logged
        	// and skipped, so three names with one failure return two entries. This differs from
        	// getDirectoryEntries, which aborts on the first failure.
        	for(String filename : inodes.keySet()) {
        		try {
					Inode inode = recoveryPoint.openFSInodeFast(tokens, inodes.get(filename));
					FileSystemEntry entry = new FileSystemEntry(filename, inode);
					entries.add(entry);
				} catch (MetaDataException ex) {
					logger.error(ex, COULD_NOT_READ_INODE_FOR_FILE_IN_DIRECTORY , filename, path);
				}
        	}
        } finally {
        	if(recoveryPoint != null) {
        		recoveryPoint.close();
        	}
        	if(meta != null) {
        		manager.returnDiskSafe(pointer.getDiskSafeFile(), meta);
        	}
        }
		
    	return entries;
    }
    
    /**
     * Lists a directory in one call: resolves the path, checks it is a Directory, then reads each
     * child's inode by its full path. The first unreadable child aborts the whole listing with
     * COULD_NOT_READ_INODE_FOR_FILE naming that file.
     */
    public static List<FileSystemEntry> getDirectoryEntries(DiskSafePointer pointer, Long recoveryPointID, String path) throws DiskSafeException {

    	List<String> tokens = RecoveryPoint.tokenizePath(path);

        DiskSafeManager manager = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        RecoveryPoint recoveryPoint = null;
        FsObject object = null;

        List<FileSystemEntry> entries = new ArrayList<FileSystemEntry>();
        try {
	        try {
	            meta = manager.openDiskSafe(pointer.getDiskSafeFile());
	        } catch(MetaDataException ex) {
	            throw new DiskSafeException(ex, COULD_NOT_READ_DISK_SAFE_METADATA, 
	                    pointer.getDiskSafePath());
	        }
	        try {
				recoveryPoint = meta.openRecoveryPointForReading(recoveryPointID);
			} catch (MetaDataException e) {
				throw new DiskSafeException(e, COULD_NOT_READ_RECOVERY_POINT);
			}
	        try {
	 
	        	object = recoveryPoint.openFSObject(tokens);
	
	        } catch(MetaDataException ex) {
				throw new DiskSafeException(ex, COULD_NOT_GET_FILESYSTEM);
	        }
			
			if(!(object instanceof Directory)) {
				throw new DiskSafeException(PATH_IS_NOT_A_DIRECTORY, 
						path); 
			}
			Directory dirObj = (Directory) object;
			Map<String, InodePtr> inodes = dirObj.getInodePtrMap();
			for(String filename : inodes.keySet()) {
				// A fresh list per child keeps tokens intact. For example, tokens [a, b] and child
				// "c" give [a, b, c] for this lookup only.
				List<String> newPath = new ArrayList<String>();
				newPath.addAll(tokens);
				newPath.add(filename);
				try {
					Inode inode = recoveryPoint.openFSInode(newPath);
					FileSystemEntry entry = new FileSystemEntry(filename, inode);
					entries.add(entry);
				} catch (MetaDataException ex) {
					throw new DiskSafeException(ex, COULD_NOT_READ_INODE_FOR_FILE, filename);
				}
			}
        } finally {
	        if (recoveryPoint != null) {
	        	recoveryPoint.close();
	        }
	        if (meta != null) {
	            manager.returnDiskSafe(pointer.getDiskSafeFile(), meta);
	        }
        }
    	
    	return entries;
    	
    }
    
    /**
     * Returns the directory's own name-to-InodePtr map without opening any child inode. Pair it
     * with getFileSystemEntries to read the inodes later, or with a count as in
     * getDirectoryChildCount.
     */
    public static Map<String, InodePtr> getDirectoryEntriesFast(DiskSafePointer pointer, Long recoveryPointID, String path) throws DiskSafeException {

    	List<String> tokens = RecoveryPoint.tokenizePath(path);

        DiskSafeManager manager = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        RecoveryPoint recoveryPoint = null;
        FsObject object = null;


        try {
	        try {
	            meta = manager.openDiskSafe(pointer.getDiskSafeFile());
	        } catch(MetaDataException ex) {
	            throw new DiskSafeException(ex, COULD_NOT_READ_DISK_SAFE_METADATA, 
	                    pointer.getDiskSafePath());
	        }
	        try {
				recoveryPoint = meta.openRecoveryPointForReading(recoveryPointID);
			} catch (MetaDataException e) {
				throw new DiskSafeException(e, COULD_NOT_READ_RECOVERY_POINT);
			}
	        try {
	 
	        	object = recoveryPoint.openFSObject(tokens);
	
	        } catch(MetaDataException ex) {
				throw new DiskSafeException(ex, COULD_NOT_GET_FILESYSTEM);
	        }
			
			if(!(object instanceof Directory)) {
				throw new DiskSafeException(PATH_IS_NOT_A_DIRECTORY, 
						path); 
			}
			Directory dirObj = (Directory) object;
			Map<String, InodePtr> inodes = dirObj.getInodePtrMap();
	    	
	    	// Returning inside try still runs finally, so the recovery point is closed and the
	    	// metadata returned before the caller receives the map.
	    	return inodes;
        } finally {
	        if (recoveryPoint != null) {
	        	recoveryPoint.close();
	        }
	        if (meta != null) {
	            manager.returnDiskSafe(pointer.getDiskSafeFile(), meta);
	        }
        }
    	
    }
    
    /**
     * Returns whatever object sits at the path in the recovery point, directory or not. No type
     * check is made and there is no open-flag check on the pointer.
     */
    public static FsObject getFsObject(DiskSafePointer pointer, Long recoveryPointID, String path) throws DiskSafeException {
    	 List<String> tokens = RecoveryPoint.tokenizePath(path);

         DiskSafeManager manager = DiskSafeManager.getInstance();
         DiskSafeMetaData meta = null;
         RecoveryPoint recoveryPoint = null;
         FsObject object = null;


         try {
	         try {
	             meta = manager.openDiskSafe(pointer.getDiskSafeFile());
	         } catch(MetaDataException ex) {
	             throw new DiskSafeException(ex, COULD_NOT_READ_DISK_SAFE_METADATA, 
	                     pointer.getDiskSafePath());
	         }
	         try {
	 			recoveryPoint = meta.openRecoveryPointForReading(recoveryPointID);
	 		 } catch (MetaDataException e) {
	 			throw new DiskSafeException(e, COULD_NOT_READ_RECOVERY_POINT);
	 		 }
	         try {
	  
	         	object = recoveryPoint.openFSObject(tokens);
	
	         } catch(MetaDataException ex) {
	 			throw new DiskSafeException(ex, COULD_NOT_GET_FILESYSTEM);
	         }
         } finally {
	         if (recoveryPoint != null) {
	        	 recoveryPoint.close();
	         }
	         if (meta != null) {
	             manager.returnDiskSafe(pointer.getDiskSafeFile(), meta);
	         }
         }

     	return object;
    	
    }

    /**
     * Loads full statistics for every safe of the agent.
     */
    public static List<DiskSafeData> getDiskSafes(Agent agent) throws DiskSafeException {
    	return getDiskSafes(agent, true);
    }
    /**
     * Reloads the agent by ID through EntityManagerFacade and builds one DiskSafeData per pointer
     * in its collection. With loadStats true, the first safe whose metadata cannot be opened
     * aborts the whole list. With false, no safe is opened.
     */
    public static List<DiskSafeData> getDiskSafes(Agent agent, boolean loadStats) throws DiskSafeException {


		Agent loadedAgent = EntityManagerFacade.getReference(Agent.class,
				agent.getId());

		List<DiskSafeData> diskSafeDataList = new ArrayList<DiskSafeData>();
		for (DiskSafePointer diskSafePointer : loadedAgent
				.getDiskSafePointerCollection()) {
			diskSafeDataList.add(getDiskSafeData(diskSafePointer, loadStats));
		}
		return diskSafeDataList;
    }
    
    /**
     * Copying into a new ArrayList means changes to the returned list do not alter the agent
     * entity's collection.
     */
    public static List<DiskSafePointer> getDiskSafePointers(Agent agent) {
		Agent loadedAgent = EntityManagerFacade.getReference(Agent.class,
				agent.getId());
		
		return new ArrayList<DiskSafePointer>(loadedAgent
				.getDiskSafePointerCollection());
    }

    /**
     * Opening the metadata first proves the safe can be read before the pointer is flagged open
     * and merged. A metadata failure leaves the flag untouched. A merge failure leaves the
     * in-memory pointer set to open while the exception propagates.
     */
    public static void open(DiskSafePointer diskSafePointer) throws DiskSafeException
    {
        File diskSafeFile = diskSafePointer.getDiskSafeFile();
        // read metadata 
        DiskSafeManager manager = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            meta = manager.openDiskSafe(diskSafeFile);
            diskSafePointer.setOpen(true);
            EntityManagerFacade.merge(diskSafePointer);
        } catch(MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_OPEN_DISK_SAFE);
        } catch(PersistenceException ex) {
        	throw new DiskSafeException(ex, COULD_NOT_OPEN_DISK_SAFE);
        } finally {
            if (meta != null) {
                manager.returnDiskSafe(diskSafeFile, meta);
            }
        }
    }


    /**
     * Order matters. The safe's files are destroyed first, and a failure there stops everything.
     * Only then is the pointer entity removed, then the native cache entry keyed by the full disk
     * safe path is dropped. If remove throws, the cache entry is left in place.
     */
    public static void delete(DiskSafePointer pointer) throws DiskSafeException
    {

        try {
            DiskSafeManager.getInstance().destroyDiskSafe(pointer.getDiskSafeFile());
        } catch (MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_DELETE_DISK_SAFE);
        }
        remove(pointer);
        NativeDiskCache.getInstance().removeCacheEntry(pointer.getFullDiskSafePath());

        
        return;
    }
    
    /**
     * True while DiskSafeManager reports a reference count above zero for the safe's directory.
     */
    public static Boolean isInUse(DiskSafePointer pointer) {
    	int count = DiskSafeManager.getInstance().getReferenceCount(pointer.getDiskSafeFile());
    	return count > 0;
    }
    /**
     * Closes the safe in the manager before clearing the open flag. If the manager close fails,
     * the pointer keeps its open flag and nothing is merged.
     */
    public static void close(DiskSafePointer pointer) throws DiskSafeException
    {

        try {
            DiskSafeManager.getInstance().closeDiskSafe(pointer.getDiskSafeFile());
        } catch (MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_CLOSE_DISK_SAFE);
        }
        try {
        	pointer.setOpen(false);
            EntityManagerFacade.merge(pointer);
        } catch (PersistenceException ex) {
            throw new DiskSafeException(ex, COULD_NOT_CLOSE_DISK_SAFE);
        }
        return;
    }

    /**
     * Deletes only the pointer entity; the safe's files on disk are left as they are. delete calls
     * this after destroying them.
     */
    public static void remove(DiskSafePointer pointer) throws DiskSafeException {
        try {
            EntityManagerFacade.remove(pointer);
        } catch (PersistenceException ex) {
            throw new DiskSafeException(ex, COULD_NOT_REMOVE_DISK_SAFE);
        }

    }

    /**
     * Writes the new compression type and level into the metadata of an open safe.
     */
    public static void setCompression(DiskSafePointer pointer,
            CompressionType compType, Integer compLevel) throws DiskSafeException {
    	
    	if(!pointer.isOpen()) {
			throw new DiskSafeException(DiskSafeFacade.DISK_SAFE_IS_CLOSED);
    	}

        File diskSafeDirectory = pointer.getDiskSafeFile();
        DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
            meta.setCompression(compType, compLevel);
        } catch (MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_CHANGE_COMPRESSION_SETTINGS);
        } finally {
            if (meta != null) {
                diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
            }
        }
    
    }
    /**
     * Stores the flag that backupAllDevices reads back. Failure is reported under the
     * COULD_NOT_CHANGE_COMPRESSION_SETTINGS key.
     */
    public static void setBackupAllFoundDevices(DiskSafePointer pointer, Boolean value) throws DiskSafeException {
    	if(!pointer.isOpen()) {
			throw new DiskSafeException(DiskSafeFacade.DISK_SAFE_IS_CLOSED);
    	}

        File diskSafeDirectory = pointer.getDiskSafeFile();
        DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
            meta.setBackupAllFoundDevices(value);
        } catch (MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_CHANGE_COMPRESSION_SETTINGS);
        } finally {
            if (meta != null) {
                diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
            }
        }
    	
    }
    
    /**
     * These four setters write descriptive records into the safe's own metadata, separate from the
     * pointer entity, each with its own failure key.
     */
    public static void setLastKnownDiskSafeInfo( DiskSafePointer pointer, String description) throws DiskSafeException {
    	if(!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
    	}

        File diskSafeDirectory = pointer.getDiskSafeFile();
        DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
            meta.setLastKnownDiskSafeInfo(description);
        } catch (MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_UPDATE_DISK_SAFE_INFO);
        } finally {
            if (meta != null) {
                diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
            }
        }

    }
    public static void setLastAssociatedAgentInfo(DiskSafePointer pointer,
    		UUID agentID, String agentHostname, Integer agentPort) throws DiskSafeException {
    	if(!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
    	}

        File diskSafeDirectory = pointer.getDiskSafeFile();
        DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
            meta.setLastAssociatedAgentInfo(agentID, agentHostname, agentPort);
        } catch (MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_UPDATE_AGENT_INFO);
        } finally {
            if (meta != null) {
                diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
            }
        }

    }
    
    public static void setLastAssociatedPolicyInfo(DiskSafePointer pointer,
    		UUID policyID, String policyName) throws DiskSafeException {
    	if(!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
    	}

        File diskSafeDirectory = pointer.getDiskSafeFile();
        DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
            meta.setLastAssociatedPolicyInfo(policyID, policyName);
        } catch (MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_UPDATE_POLICY_INFO);
        } finally {
            if (meta != null) {
                diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
            }
        }

    }
    
    public static void setLastAssociatedVolumeInfo(DiskSafePointer pointer, 
    		UUID volumeID, String volumeName) throws DiskSafeException {
    	if(!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
    	}

        File diskSafeDirectory = pointer.getDiskSafeFile();
        DiskSafeManager diskSafeMgr = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        try {
            meta = diskSafeMgr.openDiskSafe(diskSafeDirectory);
            meta.setLastAssociatedVolumeInfo(volumeID, volumeName);
        } catch (MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_UPDATE_VOLUME_INFO);
        } finally {
            if (meta != null) {
                diskSafeMgr.returnDiskSafe(diskSafeDirectory, meta);
            }
        }

    }
    
    /**
     * Protocol to metadata. Any device type other than disk or volume becomes UNKNOWN.
     */
    public static Device.DeviceType convertDeviceType(DeviceProto.DeviceType deviceType) {
        switch (deviceType) {
        case DeviceTypeDisk:
            return Device.DeviceType.DISK;
        case DeviceTypeVolume:
            return Device.DeviceType.VOLUME;
        default:
            return Device.DeviceType.UNKNOWN;
        }
    }
    
    /**
     * Metadata to protocol. UNKNOWN, or any other value, returns null, so an UNKNOWN device type
     * does not round-trip to a protocol value.
     */
    public static DeviceProto.DeviceType convertDeviceType(Device.DeviceType deviceType) {
    	
    	switch (deviceType) {
		case DISK:
			return DeviceProto.DeviceType.DeviceTypeDisk;
		case VOLUME:
			return DeviceProto.DeviceType.DeviceTypeVolume;
		default:
			return null;
		}
    	
    }
    
    /**
     * Protocol to metadata. For example, ContentReiser becomes REISERFS; any unlisted content
     * becomes UNKNOWN.
     */
    public static Device.ContentType convertContentType(DeviceProto.ContentType contentType) {
        switch (contentType) {
        case ContentExt3:
            return Device.ContentType.EXT3;
        case ContentNtfs:
            return Device.ContentType.NTFS;
        case ContentReiser:
            return Device.ContentType.REISERFS;
        case ContentGpt:
            return Device.ContentType.GPT;
        case ContentMbr:
            return Device.ContentType.MBR;
        default:
            return Device.ContentType.UNKNOWN;
        }
    }
    
    /**
     * Metadata to protocol. Unlike the device-type reverse mapping, unlisted values map to
     * ContentUnknown rather than null.
     */
    public static DeviceProto.ContentType convertContentType(Device.ContentType contentType) {
    	
    	switch (contentType) {
		case EXT3:
			return DeviceProto.ContentType.ContentExt3;
		case NTFS:
			return DeviceProto.ContentType.ContentNtfs;
		case REISERFS:
			return DeviceProto.ContentType.ContentReiser;
		case GPT:
			return DeviceProto.ContentType.ContentGpt;
		case MBR:
			return DeviceProto.ContentType.ContentMbr;
		default:
			return DeviceProto.ContentType.ContentUnknown;
		}
    	
    }
    
    /**
     * Builds a Device from a protocol record. Disk info is converted only for disk-type devices.
     * Filesystem properties are converted for every content type except the GPT and MBR
     * partition-table kinds. An NTFS volume gets filesystem properties but no disk info. An MBR
     * disk gets disk info but no filesystem properties.
     */
    public static Device convertDeviceInfo(DeviceProto.DeviceInfo deviceInfo) {
        DiskInfo diskInfo = null;
        if (deviceInfo.getDeviceType().equals(DeviceProto.DeviceType.DeviceTypeDisk)) {
            diskInfo = convertDiskInfo(deviceInfo.getDiskInfo());
        } 
        FileSystemProperties fsProps = null;
        if (!(deviceInfo.getContentType().equals(DeviceProto.ContentType.ContentGpt)) &&
            !(deviceInfo.getContentType().equals(DeviceProto.ContentType.ContentMbr)))
            fsProps = convertFileSystemProperties(deviceInfo.getFilesystem());
        Device device = new Device();
        device.setContentType(convertContentType(deviceInfo.getContentType()));
        device.setDeviceType(convertDeviceType(deviceInfo.getDeviceType()));
        device.setUniqueID(deviceInfo.getContentId());
        device.setLastDevicePath(deviceInfo.getDevicePath());
        device.setLastDeviceSize(deviceInfo.getDeviceSize());
        device.setLastDiskInfo(diskInfo);
        device.setLastFileSystemProperties(fsProps);
        return device;
    }
    
    /**
     * Boxes the protocol's serial number, sector size and sector count into a DiskInfo.
     */
    public static DiskInfo convertDiskInfo(DeviceProto.DiskInfo diskInfo) {
        return new DiskInfo(diskInfo.getSerialNumber(), Integer.valueOf(diskInfo.getSectorSize()),
                            Long.valueOf(diskInfo.getNumSectors()));
    }
    
    /**
     * A null list yields an empty list rather than null, so callers can iterate the result
     * directly.
     */
    public static List<Device> convertDeviceList(DeviceProto.DeviceList deviceList) {
        List<Device> devices = new ArrayList<Device>();
        if(deviceList == null) {
        	return devices;
        }
        for (DeviceProto.DeviceInfo deviceInfo : deviceList.getDevicesList()) {
            devices.add(convertDeviceInfo(deviceInfo));
        }
        return devices;
    }
    
    
    /**
     * Mount points go into a HashSet, so duplicates collapse and order is lost. For example, ["/",
     * "/", "/boot"] becomes {"/", "/boot"}.
     */
    public static FileSystemProperties convertFileSystemProperties(DeviceProto.FileSystemProperties fsProps) {
        Set<String> mountPoints = new HashSet<String>();
        for (String mountPoint : fsProps.getMountPointsList()) {
            mountPoints.add(mountPoint);
        }
        return new FileSystemProperties(Integer.valueOf(fsProps.getBlockSize()),
                                        Long.valueOf(fsProps.getNumBlocks()),
                                        Long.valueOf(fsProps.getNumAllocatedBlocks()),
                                        mountPoints);
    }
    
    /**
     * Both the explicit Unknown flag and any unlisted flag map to UNKNOWN; the reverse method
     * mirrors this.
     */
    public static RecoveryPoint.OSType convertOSType(CommonProto.SystemVersionInfo.OsFlags osFlags) {
        switch (osFlags) {
        case Linux:
            return RecoveryPoint.OSType.LINUX;
        case Windows:
            return RecoveryPoint.OSType.WINDOWS;
        case Unknown:
            return RecoveryPoint.OSType.UNKNOWN;
        default:
            return RecoveryPoint.OSType.UNKNOWN;
        }
    }
    
    public static CommonProto.SystemVersionInfo.OsFlags convertOSType(RecoveryPoint.OSType osType) {
        switch (osType) {
        case LINUX:
            return CommonProto.SystemVersionInfo.OsFlags.Linux;
        case WINDOWS:
            return CommonProto.SystemVersionInfo.OsFlags.Windows;
        case UNKNOWN:
            return CommonProto.SystemVersionInfo.OsFlags.Unknown;
        default:
            return CommonProto.SystemVersionInfo.OsFlags.Unknown; 
        }
    }

	/**
	 * Reads the encryption state recorded in the metadata of an open safe.
	 */
	public static boolean isEncrypted(DiskSafePointer pointer) throws DiskSafeException {
		
		if(!pointer.isOpen()) {
			throw new DiskSafeException(DiskSafeFacade.DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
        DiskSafeMetaData meta = null;
        File diskSafeDirectory = pointer.getDiskSafeFile();
        try {
            meta = manager.openDiskSafe(diskSafeDirectory);
            return meta.isEncrypted();
        } catch(MetaDataException ex) {
            throw new DiskSafeException(ex, COULD_NOT_READ_DISK_SAFE_METADATA,
                    pointer.getDiskSafePath());
        } finally {
            if (meta != null) {
                manager.returnDiskSafe(diskSafeDirectory, meta);
            }
        }
		
	}

	/**
	 * Validates the request against the current recovery point count, then persists and queues a
	 * MergeRecoveryPointsTask carrying the IDs; the merge itself runs in that task. With 5 points,
	 * 5 IDs give a diff of 0 and are rejected, while 4 IDs leave 1 and are accepted. Duplicate IDs
	 * count twice: 3 points with [7, 7, 8] are rejected.
	 */
	public static TaskInstance mergeRecoveryPoints(DiskSafePointer pointer,
			List<Long> recoveryPointIDs) throws DiskSafeException {

		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = DiskSafeManager.getInstance().openDiskSafe(diskSafeDirectory);
			
			Long recoveryPointCount = meta.getRecoveryPointCount();
			
			// A single point is rejected even when the ID list is empty, which the diff check
			// alone would allow.
			if(recoveryPointCount == 1L) {
				throw new DiskSafeException(CANNOT_REMOVE_LAST_RECOVERY_POINT);
				
			}

			// at least one recovery point has to remain after the merge
			long diff = recoveryPointCount - recoveryPointIDs.size();
			if(diff <= 0) {
				throw new DiskSafeException(CANNOT_REMOVE_LAST_RECOVERY_POINT);
			}
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex, COULD_NOT_MERGE_RECOVERY_POINTS);
		} finally {
			// The DiskSafeException thrown above is not a MetaDataException, so it passes through,
			// but this finally still returns the metadata.
			if (meta != null) {
				DiskSafeManager.getInstance().returnDiskSafe(diskSafeDirectory,
						meta);
			}
		}

		DiskSafeTaskInstance instance = new DiskSafeTaskInstance();
		instance.setAgent(pointer.getAgent());
		instance.setDiskSafePointer(pointer);
		instance.setEnabled(true);
		instance.setTaskClass(MergeRecoveryPointsTask.class);
		// The NOW schedule and the instance are linked both ways before persisting, so the
		// schedule is saved along with the instance.
		TaskSchedule schedule = TaskSchedule.getNOWSchedule();
		schedule.setTaskInstance(instance);
		instance.getTaskScheduleCollection().add(schedule);

		
		// The task finds its IDs under the "recoveryPointIDs" key. A copy is stored, so later
		// changes to the caller's list are not seen.
		Map<String, TaskInstanceData> data = new HashMap<>();
		data.put("recoveryPointIDs", new TaskInstanceData(instance,
				"recoveryPointIDs", new ArrayList<Long>(recoveryPointIDs)));
		instance.setData(data);

		// Persisting happens before queuing, so a persistence failure leaves nothing queued.
		try {
			EntityManagerFacade.persist(instance);
		} catch (PersistenceException ex) {
			throw new DiskSafeException(ex, COULD_NOT_MERGE_RECOVERY_POINTS);
		}

		TaskSchedulerWrapper.getInstance()
				.getTaskScheduler().queueTask(schedule);
		return instance;
	}

	/**
	 * Sets the locked flag on one recovery point, opening it through the read path. The point is
	 * closed before the metadata is returned even if setting the flag fails.
	 */
	public static void lockRecoveryPoint(DiskSafePointer pointer,
			Long recoveryPointID) throws DiskSafeException {

		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		RecoveryPoint recoveryPoint = null;
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			recoveryPoint = meta.openRecoveryPointForReading(recoveryPointID);
			recoveryPoint.setAsLocked();
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_LOCK_RECOVERY_POINT_IN_DISK_SAFE,
					recoveryPointID,
					pointer.getDescription());
		} finally {
			if (recoveryPoint != null)
				recoveryPoint.close();
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
	}

	/**
	 * Clears the locked flag using the same open, set and close sequence as lockRecoveryPoint.
	 */
	public static void unlockRecoveryPoint(DiskSafePointer pointer, Long recoveryPointID) throws DiskSafeException {
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		RecoveryPoint recoveryPoint = null;
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			recoveryPoint = meta.openRecoveryPointForReading(recoveryPointID);
			recoveryPoint.setAsUnlocked();
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_UNLOCK_RECOVERY_POINT_IN_DISK_SAFE,
					recoveryPointID,
					pointer.getDescription());
		} finally {
			if (recoveryPoint != null)
				recoveryPoint.close();
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}	
		
	}

	/**
	 * Checks by file names only. A null, missing or non-directory path, or an empty directory,
	 * gives false. An unlistable directory throws. Every entry must be named exactly "metadata" or
	 * end in ".db" or ".db-journal", and "metadata" must be present. So {metadata, a.db,
	 * a.db-journal} is true, {metadata, notes.txt} is false, and {a.db} is false.
	 */
	public static boolean isDiskSafeDirectory(File dir) throws DiskSafeException {

		if (dir == null) {
			return false;
		}
		if (!dir.exists()) {
			return false;
		}

		if (!dir.isDirectory()) {
			return false;
		}

		// File.list returns null on an I/O error, which is reported instead of being treated as
		// "not a safe".
		String[] files = dir.list();
		if (files == null) {
			throw new DiskSafeException(IO_ERROR_READING_DIRECTORY,
					dir.getPath());
		}
		// empty directory
		if (files.length == 0) {
			return false;
		}
		boolean metadataFileExists = false;
		for (int i = 0; i < files.length; i++) {
			// String.matches anchors the whole name, so only a name exactly equal to "metadata"
			// sets the flag.
			if(files[i].matches("metadata$")) {
				metadataFileExists = true;
			}
			if (files[i].matches("^(metadata|.*\\.db(-journal)?)$")) {
				continue;
			}
			// Any other name ends the scan at once, even if "metadata" was already seen.
			return false;
		}

		if(!metadataFileExists) {
			return false;
		}

		return true;
	}

	/**
	 * Counts the databases recorded under the given instance in the safe's metadata.
	 */
	public static Long getDatabaseCount(DiskSafePointer pointer,
			Long recoveryPointID, DatabaseInstance databaseInstance) throws DiskSafeException {

		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getDatabaseCount(databaseInstance);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASES_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
		
	}

	/**
	 * Returns every database recorded for the instance, while the overload below returns one page.
	 */
	public static List<Database> getDatabases(DiskSafePointer pointer,
			Long recoveryPointID, DatabaseInstance databaseInstance) throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getDatabases(databaseInstance);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASES_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
	}
	
	/**
	 * startAt and fetchSize are forwarded unchanged; their paging meaning is defined by the
	 * metadata layer. The other paged getters below forward them the same way.
	 */
	public static List<Database> getDatabases(DiskSafePointer pointer,
			Long recoveryPointID, DatabaseInstance databaseInstance,
			int startAt, int fetchSize) throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getDatabases(databaseInstance, startAt, fetchSize);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASES_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
	}

	/**
	 * Counts the tables recorded for the database; getTables below returns them, whole or paged.
	 */
	public static Long getTableCount(DiskSafePointer pointer,
			Long recoveryPointID, Database database) throws DiskSafeException {

		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getTableCount(database);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_TABLES_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
		
	}

	public static List<DatabaseTable> getTables(DiskSafePointer pointer,
			Long recoveryPointID, Database database) throws DiskSafeException {
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getTables(database);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_TABLES_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
	}
	
	public static List<DatabaseTable> getTables(DiskSafePointer pointer,
			Long recoveryPointID, Database database, int startAt, int fetchSize) throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getTables(database, startAt, fetchSize);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_TABLES_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
	}
	
	/**
	 * Counts the database's recorded views; getViews returns them, whole or paged.
	 */
	public static Long getViewCount(DiskSafePointer pointer, Long recoveryPointID,
			Database database) throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getViewCount(database);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_VIEWS_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
		
	}

	public static List<DatabaseView> getViews(DiskSafePointer pointer,
			Long recoveryPointID, Database database)
			throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getViews(database);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_VIEWS_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
		
	}
	public static List<DatabaseView> getViews(DiskSafePointer pointer,
			Long recoveryPointID, Database database,
			int startAt, int fetchSize)
			throws DiskSafeException {
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getViews(database, startAt, fetchSize);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_VIEWS_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
	}
	
	/**
	 * Counts the database's stored procedures. Failures here and in both getStoredProcedures
	 * variants are reported under the views key.
	 */
	public static Long getStoredProcedureCount(DiskSafePointer pointer,
			Long recoveryPointID, Database database) throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getStoredProcedureCount(database);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_VIEWS_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
		
	}

	public static List<DatabaseStoredProcedure> getStoredProcedures(
			DiskSafePointer pointer, Long recoveryPointID,
			Database database) throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getStoredProcedures(database);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_VIEWS_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
		
	}
	public static List<DatabaseStoredProcedure> getStoredProcedures(
			DiskSafePointer pointer, Long recoveryPointID,
			Database database, int startAt, int fetchSize) 
			throws DiskSafeException {
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getStoredProcedures(database, startAt, fetchSize);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_VIEWS_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
	}

	/**
	 * Counts the table's constraints; the getConstraints variants return them, whole or paged.
	 */
	public static Long getConstraintCount(DiskSafePointer pointer,
			Long recoveryPointID, DatabaseTable table) throws DiskSafeException {
		

		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getConstraintCount(table);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_TABLE_CONSTRAINTS_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
		
	}

	public static List<DatabaseTableConstraint> getConstraints(DiskSafePointer pointer,
			Long recoveryPointID, DatabaseTable table) throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getConstraints(table);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_TABLE_CONSTRAINTS_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
	}

	public static List<DatabaseTableConstraint> getConstraints(
			DiskSafePointer pointer, Long recoveryPointID,
			DatabaseTable table, int startAt, int fetchSize) 
			throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getConstraints(table, startAt, fetchSize);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_TABLE_CONSTRAINTS_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
	}

	/**
	 * Counts the table's triggers; the getTriggers variants return them, whole or paged.
	 */
	public static Long getTriggerCount(DiskSafePointer pointer, Long recoveryPointID,
			DatabaseTable table) throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getTriggerCount(table);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_TABLE_TRIGGERS_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
		
	}
	public static List<DatabaseTableTrigger> getTriggers(
			DiskSafePointer pointer, Long recoveryPointID,
			DatabaseTable table) throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getTriggers(table);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_TABLE_TRIGGERS_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
		
	}
	public static List<DatabaseTableTrigger> getTriggers(
			DiskSafePointer pointer, Long recoveryPointID, DatabaseTable table,
			int startAt, int fetchSize) 
			throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getTriggers(table, startAt, fetchSize);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_TABLE_TRIGGERS_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
		
	}

	/**
	 * Counts the table's indexes; the getIndexes variants return them, whole or paged.
	 */
	public static Long getIndexCount(DiskSafePointer pointer,
			Long recoveryPointID, DatabaseTable table) throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getIndexCount(table);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_TABLE_INDEXES_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
		
	}

	public static List<DatabaseTableIndex> getIndexes(DiskSafePointer pointer,
			Long recoveryPointID, DatabaseTable table) throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getIndexes(table);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_TABLE_INDEXES_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
		
	}
	public static List<DatabaseTableIndex> getIndexes(
			DiskSafePointer pointer, Long recoveryPointID,
			DatabaseTable table, int startAt, int fetchSize) 
			throws DiskSafeException {
		
		if (!pointer.isOpen()) {
			throw new DiskSafeException(DISK_SAFE_IS_CLOSED);
		}
		DiskSafeManager manager = DiskSafeManager.getInstance();
		DiskSafeMetaData meta = null;
		File diskSafeDirectory = pointer.getDiskSafeFile();
		try {
			meta = manager.openDiskSafe(diskSafeDirectory);
			return meta.getIndexes(table, startAt, fetchSize);
		} catch (MetaDataException ex) {
			throw new DiskSafeException(ex,
					COULD_NOT_READ_DATABASE_TABLE_INDEXES_FROM_DISK_SAFE);
		} finally {
			if (meta != null) {
				manager.returnDiskSafe(diskSafeDirectory, meta);
			}
		}
	}
	
	
	/**
	 * Finds task instances that belong to this pointer and run DataProtectionPolicyTask, combining
	 * both conditions with AND. No match gives null. Several matches give whichever the query
	 * lists first.
	 */
	public static DiskSafeTaskInstance getPolicyTaskInstance(DiskSafePointer pointer) {
		List<QueryParameter> queryParams = new ArrayList<>();
		queryParams.add(new QueryParameter("diskSafePointer", "diskSafePointer", pointer, QueryComparisonOperator.EQUAL));
		queryParams.add(new QueryParameter("taskClass", "taskClass", DataProtectionPolicyTask.class, QueryComparisonOperator.EQUAL));
		List<DiskSafeTaskInstance> taskInstances = EntityManagerFacade.findByQueryParameters(DiskSafeTaskInstance.class, QueryLogicalOperator.AND, queryParams);
		return taskInstances.isEmpty() ? null : taskInstances.get(0);
	}
	
	/**
	 * Null means the safe has no policy task; otherwise the instance is wrapped in a DPPInfo.
	 */
	public static DPPInfo getDPPInfo(DiskSafePointer pointer) {
		DiskSafeTaskInstance instance = DiskSafeFacade.getPolicyTaskInstance(pointer);
		if(instance == null) {
			return null;
		}
		return new DPPInfo(instance);
	}
	
	
	/**
	 * Same filter as getPolicyTaskInstance, but only the count is fetched, so no entities are
	 * loaded.
	 */
	public static boolean hasPolicy(DiskSafePointer pointer) {
		List<QueryParameter> queryParams = new ArrayList<>();
		queryParams.add(new QueryParameter("diskSafePointer", "diskSafePointer", pointer, QueryComparisonOperator.EQUAL));
		queryParams.add(new QueryParameter("taskClass", "taskClass", DataProtectionPolicyTask.class, QueryComparisonOperator.EQUAL));
		Long count =EntityManagerFacade.getEntityCount(DiskSafeTaskInstance.class, QueryLogicalOperator.AND, queryParams);

		return count != 0L;

	}
	
	/**
	 * Adds an id-not-equal condition to the policy filter. With policies A and B, excluding A
	 * counts 1 and returns true. With only A, excluding A counts 0 and returns false. A null
	 * excludedTaskInstance throws NullPointerException.
	 */
	public static boolean hasOtherPolicies(DiskSafePointer pointer,  DiskSafeTaskInstance excludedTaskInstance) {
		List<QueryParameter> queryParams = new ArrayList<>();
		queryParams.add(new QueryParameter("diskSafePointer", "diskSafePointer", pointer, QueryComparisonOperator.EQUAL));
		queryParams.add(new QueryParameter("taskClass", "taskClass", DataProtectionPolicyTask.class, QueryComparisonOperator.EQUAL));
		queryParams.add(new QueryParameter("id", "id", excludedTaskInstance.getId(), QueryComparisonOperator.NOT_EQUAL));
		Long count =EntityManagerFacade.getEntityCount(DiskSafeTaskInstance.class, QueryLogicalOperator.AND, queryParams);

		return count != 0L;

	}

}

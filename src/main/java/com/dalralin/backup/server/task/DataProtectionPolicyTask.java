/*
 * Runs one scheduled replication pass for a disk safe: it checks licensing and quotas, asks the
 * agent for its devices, picks which ones to replicate, maps configured database instances onto
 * those devices, streams each device into a new recovery point and then merges away old points
 * beyond the policy limit. run calls setUp, which loads the policy and stats and checks quotas,
 * then checkPreconditions, then replicate, which drives every later step. The policy spec, the
 * per-run stats object and the hardQuotaHit flag are shared across methods. The stats object lives
 * in the task context and is saved after most steps. Most methods also read the static
 * executionCounter and take their main path when it is zero.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.cache.CacheUpdateException;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.NativeDiskCacheEntry;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.cache.VolumeCacheEntry;
import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.DatabaseConnectionInfoFactory;
import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.disksafe.metadata.BlockWriter;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.exception.HardQuotaException;
import com.dalralin.backup.server.facade.DatabaseFacade;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.ServerProperties;
import com.dalralin.backup.server.filebrowser.selection.ExcludeUtil;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.worker.AgentBackupRequestWorker;
import com.dalralin.backup.server.worker.AgentBackupSpec;
import com.dalralin.backup.server.worker.AgentBackupWorker;
import com.dalralin.backup.server.worker.AgentGetDevicesWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.IAgentWorker;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.DatabaseDiscoveryWorker;
import com.dalralin.backup.server.worker.db.DatabaseInstanceDiscoveryWorker;
import com.dalralin.nat.NativeDisk;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.misc.UIInsulator;
import com.dalralin.util.safe.FeatureGate;
import com.dalralin.util.safe.LicenseStore;
import com.dalralin.util.safe.CryptoException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mazz.i18n.annotation.I18NMessage;

/**
 * Reports through inherited alert, warn and info helpers and reads inherited state such as dsmd,
 * channel, agent, diskSafePointer and osFlags, none of which this class assigns.
 */
public class DataProtectionPolicyTask extends BaseMergeTask {
   private static final long serialVersionUID = 1L;
   /**
    * Each message field below carries its English text in an I18NMessage annotation and gets its
    * runtime value in the static initializer. The fields are passed to the alert, warn and info
    * helpers as the message. As the first argument to the assureAlert helpers they also act as the
    * key that groups related alert lines, which containsAlertWithKey looks up in checkQuotas.
    */
   @I18NMessage("CDP Policies are disabled")
   public static final String cdpPoliciesDisabled;
   @I18NMessage("Could not perform replication")
   public static final String replicationFailed;
   @I18NMessage("Error getting device list")
   public static final String deviceListError;
   @I18NMessage("No devices selected")
   public static final String noDevicesSelected;
   @I18NMessage("No eligible device was found to replicate")
   public static final String noEligibleDevice;
   @I18NMessage("Errors encountered during replication")
   public static final String replicationErrors;
   @I18NMessage("Errors encountered during recovery point rotation")
   public static final String rotationErrors;
   @I18NMessage("One or more devices failed replication")
   public static final String deviceReplicationFailed;
   @I18NMessage("One or more devices selected in the disk safe were not eligible for replication")
   public static final String selectedDevicesIneligible;
   @I18NMessage("One or more database instances failed discovery")
   public static final String databaseInstanceDiscoveryFailed;
   @I18NMessage("One or more databases failed discovery")
   public static final String databaseDiscoveryFailed;
   @I18NMessage("Error getting device list")
   public static final String deviceListErrorAlt;
   @I18NMessage("Error getting list of available devices from agent")
   public static final String agentDeviceListError;
   @I18NMessage("The disk safe is configured to select specific devices to replicate, but none have been selected")
   public static final String specificDevicesNotSelected;
   @I18NMessage("The disk safe has specific devices selected for replication and all of them are disabled")
   public static final String allSelectedDevicesDisabled;
   @I18NMessage("Device {0} ({1}) selected for replication was not found on the agent")
   public static final String selectedDeviceNotFound;
   @I18NMessage("Device {0} ({1}) is not the expected content type: found ({2} expected ({3})")
   public static final String unexpectedContentType;
   @I18NMessage("Your disk safe is configured to replicate all eligible devices and none were found")
   public static final String noDevicesFoundForAll;
   @I18NMessage("You disk safe has specific devices selected to replicate and none of them were eligible")
   public static final String noSelectedDevicesEligible;
   @I18NMessage("Error replicating device {0} ({1})")
   public static final String deviceReplicationError;
   @I18NMessage("Error committing device to recovery point")
   public static final String deviceCommitError;
   @I18NMessage("Could not merge recovery point #{0}")
   public static final String recoveryPointMergeFailed;
   @I18NMessage("Error removing device {0} ({1}) from recovery point #{2}")
   public static final String deviceRemovalError;
   @I18NMessage("Error opening recovery point for merging: {0}")
   public static final String recoveryPointOpenError;
   @I18NMessage("Could not create recovery point")
   public static final String recoveryPointCreateFailed;
   @I18NMessage("Error cleaning up recovery point")
   public static final String recoveryPointCleanupError;
   @I18NMessage("Inaccurate quota check")
   public static final String inaccurateQuotaCheck;
   @I18NMessage("Could not check quotas for path ''{0}''")
   public static final String quotaCheckFailed;
   @I18NMessage("The storage cache has not yet read the native disk at {0}")
   public static final String nativeDiskNotRead;
   @I18NMessage("The storage cache reported an error reading the native disk at {0}")
   public static final String nativeDiskReadError;
   @I18NMessage("Failed to determine canonical path for file ''{0}''")
   public static final String canonicalPathFailed;
   @I18NMessage("Database ''{0}'' failed discovery")
   public static final String databaseDiscoveryFailedNamed;
   @I18NMessage("Device {0} ({1}) of type {2} is not an eligible type for replication")
   public static final String ineligibleTypeWithMountPoint;
   @I18NMessage("Device {0} ({1}) of type {2} is not an eligible type for replication")
   public static final String ineligibleTypeWithDevicePath;
   @I18NMessage("Device {0} ({1}) was found on agent but is disabled in the disk safe")
   public static final String deviceDisabledInDiskSafe;
   @I18NMessage("Device {0} ({1}) type {2} is is not eligible for replication because it is not mounted")
   public static final String deviceNotMounted;
   @I18NMessage("Device {0} ({1}) type {2} is not eligible for replication because it is not mounted. It was last seen mounted at {3}")
   public static final String deviceNotMountedLastSeen;
   @I18NMessage("Retrieving list of available devices from agent")
   public static final String retrievingDeviceList;
   @I18NMessage("Requesting replication of {0} ({1})")
   public static final String requestingReplication;
   @I18NMessage("Replicating {0} using full block scan (CDP is out of sync)")
   public static final String fullScanCdpOutOfSync;
   @I18NMessage("Replicating {0} using full block scan (Forced by policy)")
   public static final String fullScanForcedByPolicy;
   @I18NMessage("Replicating {0} using CDP")
   public static final String replicatingWithCdp;
   @I18NMessage("Performing initial replica of {0}")
   public static final String initialReplica;
   @I18NMessage("Adding device to recovery point")
   public static final String addingDeviceToRecoveryPoint;
   @I18NMessage("Merging recovery points")
   public static final String mergingRecoveryPoints;
   @I18NMessage("Merging recovery point #{0}")
   public static final String mergingRecoveryPoint;
   @I18NMessage("Removing data for device #{0} (#{1}) from recovery point #{2}")
   public static final String removingDeviceData;
   @I18NMessage("Recovery point #{0} merged")
   public static final String recoveryPointMerged;
   @I18NMessage("Could not complete replication on any devices deleting recovery point #{0}")
   public static final String deletingRecoveryPointAfterFailure;
   @I18NMessage("Keeping {0} recovery points")
   public static final String keepingRecoveryPoints;
   @I18NMessage("CDP synchronization completed")
   public static final String cdpSyncCompleted;
   @I18NMessage("Total blocks transferred {0}")
   public static final String totalBlocksTransferred;
   @I18NMessage("Total execution time {0}")
   public static final String totalExecutionTime;
   @I18NMessage("Blocks per second {0}")
   public static final String blocksPerSecond;
   @I18NMessage("Disk soft quota has been reached")
   public static final String diskSoftQuotaReached;
   @I18NMessage("Disk hard quota has been reached")
   public static final String diskHardQuotaReached;
   @I18NMessage("Terminating replication due to disk hard quota limit")
   public static final String terminatingOnHardQuota;
   @I18NMessage("Replication will exceed soft quota to keep {0}% free disk space on {1}")
   public static final String replicationExceedsSoftQuota;
   @I18NMessage("{0} remaining of {1} total capacity ({2}%)")
   public static final String remainingCapacity;
   @I18NMessage("Replication would exceed hard quota to keep {0}% free disk space on {1}")
   public static final String replicationExceedsHardQuota;
   @I18NMessage("Failed to read quotas from disk")
   public static final String quotaReadFailed;
   @I18NMessage("Failed attempting to clean up recovery point #{0}")
   public static final String recoveryPointCleanupFailed;
   @I18NMessage("Recovery point rotation complete")
   public static final String rotationComplete;
   @I18NMessage("Your license key is invalid. Please contact Example Vendor.")
   public static final String invalidLicenseKey;
   @I18NMessage("Volume soft quota has been reached")
   public static final String volumeSoftQuotaReached;
   @I18NMessage("Replication will exceed soft quota of {0} on volume \"{1}\"")
   public static final String replicationExceedsVolumeSoftQuota;
   @I18NMessage("Volume hard quota has been reached")
   public static final String volumeHardQuotaReached;
   @I18NMessage("Replication would exceed hard quota of {0} on volume \"{1}\"")
   public static final String replicationExceedsVolumeHardQuota;
   @I18NMessage("A new device has been identified on the agent: {0} ({1}) type ({2})")
   public static final String newDeviceIdentified;
   @I18NMessage("Mapping database instances to devices")
   public static final String mappingDatabaseInstances;
   @I18NMessage("Performing discovery on databases at {0}:{1} using username ''{2}''")
   public static final String databaseDiscoveryAt;
   @I18NMessage("Failed to perform discovery on databases at {0}:{1} using username ''{2}''")
   public static final String databaseDiscoveryAtFailed;
   @I18NMessage("Performing detailed discovery on database ''{0}''")
   public static final String detailedDatabaseDiscovery;
   @I18NMessage("Failed to perform detailed discovery on database ''{0}''")
   public static final String detailedDatabaseDiscoveryFailed;
   @I18NMessage("Databases detected on device, performing discovery")
   public static final String databasesDetected;
   public static final String unannotatedMessage;
   protected TaskAlert taskAlert;
   /**
    * Policy for this run, read in setUp from the task instance data; it supplies the database
    * instance specs, the recovery point limit, the exclusions and the MD5, VSS and disk-safe
    * exclusion flags.
    */
   private DataProtectionPolicySpec policySpec;
   /**
    * Per-run statistics, created in setUp and registered in the task context so each
    * saveTaskExecutionContext call persists it; selectDevicesToReplicate adds an entry per device
    * it considers, and backupDevice looks entries up by device ID.
    */
   private DataProtectionPolicyStats policyStats;
   /**
    * Set by backupDevice when the agent backup fails with a HardQuotaException cause;
    * backupDevices stops its device loop once it is true. It starts false and nothing in this
    * class resets it during a run.
    */
   private boolean hardQuotaHit;
   /**
    * Byte counts for one mebibyte (1,048,576) and one gibibyte (1,073,741,824), built from the
    * same factor of 1024.
    */
   private static final Long megabyte = 1024L*1024L;
   private static final Long gigabyte = megabyte * 1024L;
   /**
    * Orders recovery points by ascending ID; getRecoveryPointsToDelete sorts its merge candidates
    * with it so the lowest IDs are merged first.
    */
   static final Comparator<RecoveryPoint> recoveryPointIdComparator = new Comparator<RecoveryPoint>() {
      public int compare(RecoveryPoint o1, RecoveryPoint o2) {
         return o1.getId().compareTo(o2.getId());
      }
   };
   /**
    * Static, so shared by all instances of this class. Most methods copy it into a local on entry
    * so one call sees a single value, and take their normal path when it is zero; the comments on
    * those methods describe that zero path.
    */
   public static int executionCounter;
   /**
    * Eight keys filled in the static initializer: index 5 names the policy entry in the task
    * instance data, 6 the stats, 2 the encryption type, 3 the compression level, 4 the compression
    * type and 7 the list of recovery points being merged; indexes 0 and 1 are alert arguments in
    * checkPreconditions.
    */
   private static final String[] strings;

   /**
    * taskAlert starts null and hardQuotaHit false; policySpec and policyStats stay null until
    * setUp runs, so the other methods depend on setUp being called first.
    */
   public DataProtectionPolicyTask(TaskExecutionContext ctx) {
      super(ctx);
      this.taskAlert = null;
      this.hardQuotaHit = false;
   }

   /**
    * Returns true unconditionally, marking the task as one that may run on a schedule.
    */
   public boolean scheduleable() {
      return true;
   }

   /**
    * setUp runs before the precondition check, so a quota failure surfaces first, as a
    * RuntimeException. When the counter is zero, a failed precondition has already raised its
    * alert, so run just returns and replicate is skipped.
    */
   public void run() throws InterruptedException {
      setUp();
      if(executionCounter == 0) {
         if(!this.checkPreconditions()) {
            return;
         }
      }

      this.replicate();
   }

   /**
    * With a zero counter the checks run in order, and the first failure raises one alert and
    * returns false: a disabled feature gate that gives a reason, then a license count below one,
    * then an invalid license. Passing all three leaves result at 1, so the method returns true.
    */
   protected boolean checkPreconditions() {
      int counter = executionCounter;
      int result = FeatureGate.getInstance().isDisabled() ? 1 : 0;
      if(counter == 0) {
         // A disabled gate with a null reason does not stop the run here; the license checks that
         // follow still decide.
         if(result != 0 && FeatureGate.getInstance().getDisabledReason() != null) {
            this.alertError(cdpPoliciesDisabled, strings[0], FeatureGate.getInstance().getDisabledReason());
            return false;
         }

         result = LicenseStore.getInstance().getLicenseCount();
      }

      if(counter == 0) {
         if(result < 1) {
            // The alert carries the actual license count, for example 0, as its argument.
            this.alertError(cdpPoliciesDisabled, strings[1], Integer.valueOf(LicenseStore.getInstance().getLicenseCount()));
            return false;
         }

         result = FeatureGate.getInstance().isLicenseValid() ? 1 : 0;
      }

      if(counter == 0) {
         if(result == 0) {
            this.alertError(cdpPoliciesDisabled, invalidLicenseKey);
            return false;
         }

         result = 1;
      }

      return (result & 1) != 0;
   }

   /**
    * Fills policySpec and policyStats, persists the new stats and then checks disk and volume
    * quotas. A quota that cannot be read, or a hard quota that is reached, raises an alert and
    * rethrows as a RuntimeException. run therefore never reaches the precondition check or
    * replication in that case.
    */
   protected void setUp() {
      int counter = executionCounter;
      super.setUp();
      // The cast requires the task instance data to hold a DataProtectionPolicySpec under this
      // key; any other type throws ClassCastException.
      this.policySpec = (DataProtectionPolicySpec)this.diskSafeTaskInstance.getData().get(strings[5]).getData();
      this.policyStats = new DataProtectionPolicyStats(this.ctx);
      // Registering the stats before the first save means the saved context contains the stats
      // object from the start.
      this.ctx.addContextData(strings[6], this.policyStats);
      this.saveTaskExecutionContext();

      try {
         this.checkQuotas();
      } catch (IOException e) {
         this.assureAlertError(quotaReadFailed, quotaReadFailed);
         throw new RuntimeException(e);
      } catch (HardQuotaException e) {
         this.assureAlertError(diskHardQuotaReached, terminatingOnHardQuota);
         throw new RuntimeException(e);
      }

      if(counter != 0) {
         ++CryptoException.statusCode;
      }

   }

   /**
    * Asks the agent for its device list over the channel and converts it to disk-safe Device
    * objects. A WorkerException becomes an alert rather than being rethrown, and the conversion is
    * then handed a null list.
    */
   protected List<Device> getAgentDevices() throws InterruptedException {
      DeviceProto.DeviceList deviceList = null;
      this.setRunningStatus(retrievingDeviceList);
      AgentGetDevicesWorker worker = new AgentGetDevicesWorker(this.ctx, this.channel);

      try {
         worker.run();
         deviceList = worker.getDevices();
      } catch (WorkerException e) {
         this.alertErrorWithException(e, deviceListError, agentDeviceListError);
      }

      return DiskSafeFacade.convertDeviceList(deviceList);
   }

   /**
    * With a zero counter it scans until it meets a device with file-system content and returns
    * true; an empty list, or one with no such device, returns false.
    */
   protected boolean anyFileSystemDevice(List<Device> devices) {
      int counter = executionCounter;
      Iterator<Device> iterator = devices.iterator();

      boolean isFileSystem;
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         Device device = iterator.next();
         isFileSystem = device.isFileSystemContentType();
         if(counter != 0) {
            return isFileSystem;
         }
      } while(counter == 0 && !isFileSystem);

      isFileSystem = true;
      return isFileSystem;
   }

   /**
    * Linear search by unique ID; returns the first device whose ID equals that of deviceToFind, or
    * null when none does.
    */
   protected Device findMatchingDevice(List<Device> devices, Device deviceToFind) {
      int counter = executionCounter;
      Device match = null;
      for(Device device : devices) {
         if(counter == 0 && !device.getUniqueID().equals(deviceToFind.getUniqueID())) {
            continue;
         }

         match = device;
         break;
      }

      return match;
   }

   /**
    * Same search over the disk safe's non-removed devices; a null argument returns null without
    * searching.
    */
   protected Device findNonremovedDevice(Device deviceToFind) {
      int counter = executionCounter;
      Device match = null;
      if(deviceToFind == null) {
         return match;
      }

      for(Device device : this.dsmd.getNonremovedDevices()) {
         if(counter == 0 && !device.getUniqueID().equals(deviceToFind.getUniqueID())) {
            continue;
         }

         match = device;
         break;
      }

      return match;
   }

   /**
    * A device the disk safe does not track counts as not disabled, so newly found devices pass
    * this test. For a tracked device the result is the negation of its enabled flag.
    */
   protected boolean isDisabledInDiskSafe(Device device) {
      int counter = executionCounter;
      Device diskSafeDevice = this.findNonremovedDevice(device);
      if(counter == 0 && diskSafeDevice == null) {
         return false;
      }

      boolean enabled = diskSafeDevice.isEnabled();
      if(counter == 0) {
         return !enabled;
      }

      return enabled;
   }

   /**
    * Chooses which agent devices to replicate and gives a stats entry and state to the devices it
    * considers. The disk safe runs in one of two modes: back up every eligible device found, or
    * back up only the specific devices selected. In both modes new file-system devices on the
    * agent are merged into the disk-safe metadata during selection. An empty result is returned,
    * with an alert, when nothing is eligible.
    */
   protected List<Device> selectDevicesToReplicate(List<Device> agentDevices) {
      int counter = executionCounter;
      List<Device> selected = new ArrayList<>();
      boolean backupAllFoundDevices = this.dsmd.getBackupAllFoundDevices();
      if(counter == 0) {
         // In specific mode with nothing selected, or with every selected device disabled, the
         // method alerts and returns at once, before any device is merged or given stats.
         if(!backupAllFoundDevices && this.dsmd.getNonremovedDevices().isEmpty()) {
            this.assureAlertError(noDevicesSelected, specificDevicesNotSelected);
            return selected;
         }

         backupAllFoundDevices = this.dsmd.getBackupAllFoundDevices();
         if(!backupAllFoundDevices && this.dsmd.allSelectedDevicesDisabled()) {
            this.assureAlertError(noDevicesSelected, allSelectedDevicesDisabled);
            return selected;
         }
      }

      // contains uses Device equality, and indexOf below finds the stored copy so its state can be
      // carried onto the fresh agent device before merging.
      List<Device> diskSafeAllDevices = this.dsmd.getAllDevices();
      boolean noneSelected = this.dsmd.getBackupAllFoundDevices();
      if(counter == 0) {
         // All-found mode walks the agent's list; only file-system devices are merged, and a new
         // one is enabled before merging.
         if(noneSelected) {
            for(Device agentDevice : agentDevices) {
               if(agentDevice.isFileSystemContentType()) {
                  if(!diskSafeAllDevices.contains(agentDevice)) {
                     agentDevice.setEnabled(true);
                     this.info(newDeviceIdentified, agentDevice.getLastFileSystemProperties().getPrimaryMountPoint(), agentDevice.getUniqueID(), agentDevice.getContentType());
                  } else {
                     agentDevice.setState(diskSafeAllDevices.get(diskSafeAllDevices.indexOf(agentDevice)).getState());
                  }

                  this.dsmd.mergeDevice(agentDevice);
               }

               DataProtectionPolicyDeviceStats stats;
               // A device disabled in the disk safe still gets a stats entry, in state
               // DISABLED_IN_DISK_SAFE, so it shows in the run's statistics.
               if(this.isDisabledInDiskSafe(agentDevice)) {
                  stats = this.policyStats.addDevice(agentDevice);
                  this.warn(deviceDisabledInDiskSafe, agentDevice.getLastFileSystemProperties().getPrimaryMountPoint(), agentDevice.getUniqueID());
                  stats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
                  continue;
               }

               // Other content types get no stats entry. Partition tables and unmounted devices
               // are skipped without any message; other mounted types are logged as ineligible.
               if(!agentDevice.isFileSystemContentType()) {
                  if(!agentDevice.isPartitionTableContentType() && agentDevice.isMounted()) {
                     this.info(ineligibleTypeWithMountPoint, agentDevice.getLastFileSystemProperties().getPrimaryMountPoint(), agentDevice.getUniqueID(), agentDevice.getContentType());
                  }

                  continue;
               }

               stats = this.policyStats.addDevice(agentDevice);
               // Only mounted file-system devices are replicated; an unmounted one is warned about
               // and marked NOT_MOUNTED.
               if(agentDevice.isMounted()) {
                  stats.setState(DataProtectionPolicyDeviceState.TODO);
                  selected.add(agentDevice);
               } else {
                  this.warn(deviceNotMounted, agentDevice.getLastDevicePath(), agentDevice.getUniqueID(), agentDevice.getContentType());
                  stats.setState(DataProtectionPolicyDeviceState.NOT_MOUNTED);
               }
            }
         }

         noneSelected = this.dsmd.getBackupAllFoundDevices();
         // Specific mode: a new file-system device is merged disabled, so it is recorded in the
         // disk safe but not replicated until it is enabled there.
         if(!noneSelected) {
            for(Device agentDevice : agentDevices) {
               if(!agentDevice.isFileSystemContentType()) {
                  continue;
               }

               if(!diskSafeAllDevices.contains(agentDevice)) {
                  agentDevice.setEnabled(false);
                  this.info(newDeviceIdentified, agentDevice.getLastFileSystemProperties().getPrimaryMountPoint(), agentDevice.getUniqueID(), agentDevice.getContentType());
               } else {
                  agentDevice.setState(diskSafeAllDevices.get(diskSafeAllDevices.indexOf(agentDevice)).getState());
               }

               this.dsmd.mergeDevice(agentDevice);
            }

            // The disk safe's selection drives this loop, not the agent's list. Every non-removed
            // device gets a stats entry, and all except partition tables also get a state.
            for(Device diskSafeDevice : this.dsmd.getNonremovedDevices()) {
               Device agentDevice = this.findMatchingDevice(agentDevices, diskSafeDevice);
               DataProtectionPolicyDeviceStats stats;
               // Missing from the agent: an enabled device is an error (EXPECTED_AND_NOT_FOUND)
               // and a disabled one is just DISABLED_IN_DISK_SAFE. The message names the last
               // mount point when the disk safe saw the device mounted, else the last device path.
               if(agentDevice == null) {
                  stats = this.policyStats.addDevice(diskSafeDevice);
                  if(diskSafeDevice.isEnabled()) {
                     this.assureAlertError(selectedDevicesIneligible, selectedDeviceNotFound, diskSafeDevice.isMounted() ? diskSafeDevice.getLastFileSystemProperties().getPrimaryMountPoint() : diskSafeDevice.getLastDevicePath(), diskSafeDevice.getUniqueID());
                     stats.setState(DataProtectionPolicyDeviceState.EXPECTED_AND_NOT_FOUND);
                  } else {
                     stats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
                  }

                  continue;
               }

               // From here the stats entry is built from the agent's copy, whose current
               // properties are the ones that get replicated.
               stats = this.policyStats.addDevice(agentDevice);
               if(!diskSafeDevice.isEnabled()) {
                  this.warn(deviceDisabledInDiskSafe, diskSafeDevice.isMounted() ? diskSafeDevice.getLastFileSystemProperties().getPrimaryMountPoint() : diskSafeDevice.getLastDevicePath(), diskSafeDevice.getUniqueID());
                  stats.setState(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE);
                  continue;
               }

               // Partition tables are skipped with neither state nor message. Any other type that
               // is not a file system is an ERROR, named by mount point if the agent reports it
               // mounted, else by device path.
               if(!diskSafeDevice.isFileSystemContentType()) {
                  if(diskSafeDevice.isPartitionTableContentType()) {
                     continue;
                  }

                  if(agentDevice.isMounted()) {
                     this.assureAlertError(selectedDevicesIneligible, ineligibleTypeWithMountPoint, agentDevice.getLastFileSystemProperties().getPrimaryMountPoint(), diskSafeDevice.getUniqueID(), diskSafeDevice.getContentType());
                  } else {
                     this.assureAlertError(selectedDevicesIneligible, ineligibleTypeWithDevicePath, agentDevice.getLastDevicePath(), diskSafeDevice.getUniqueID(), diskSafeDevice.getContentType());
                  }

                  stats.setState(DataProtectionPolicyDeviceState.ERROR);
                  continue;
               }

               // Unmounted on the agent means NOT_MOUNTED. The warning includes the last seen
               // mount point only when the disk safe holds file-system properties for the device
               // and recorded it as mounted.
               if(!agentDevice.isMounted()) {
                  if(diskSafeDevice.getLastFileSystemProperties() == null) {
                     this.assureAlertWarn(selectedDevicesIneligible, deviceNotMounted, agentDevice.getLastDevicePath(), agentDevice.getUniqueID(), agentDevice.getContentType());
                  } else if(diskSafeDevice.isMounted()) {
                     this.assureAlertWarn(selectedDevicesIneligible, deviceNotMountedLastSeen, agentDevice.getLastDevicePath(), agentDevice.getUniqueID(), agentDevice.getContentType(), diskSafeDevice.getLastFileSystemProperties().getPrimaryMountPoint());
                  } else {
                     this.assureAlertWarn(selectedDevicesIneligible, deviceNotMounted, agentDevice.getLastDevicePath(), agentDevice.getUniqueID(), agentDevice.getContentType());
                  }

                  stats.setState(DataProtectionPolicyDeviceState.NOT_MOUNTED);
                  continue;
               }

               // The content type reported by the agent must equal the one stored in the disk
               // safe; any difference marks the device ERROR and leaves it out.
               if(!agentDevice.getContentType().equals(diskSafeDevice.getContentType())) {
                  this.assureAlertWarn(selectedDevicesIneligible, unexpectedContentType, agentDevice.getLastDevicePath(), agentDevice.getUniqueID(), agentDevice.getContentType(), diskSafeDevice.getContentType());
                  stats.setState(DataProtectionPolicyDeviceState.ERROR);
                  continue;
               }

               stats.setState(DataProtectionPolicyDeviceState.TODO);
               selected.add(agentDevice);
            }
         }

         // From here noneSelected means the result is empty, and the alert below is worded to
         // match the disk safe's mode.
         noneSelected = selected.isEmpty();
      }

      if(noneSelected) {
         boolean backupAll = this.dsmd.getBackupAllFoundDevices();
         if(counter == 0) {
            if(!backupAll) {
               this.assureAlertError(noEligibleDevice, noSelectedDevicesEligible);
            }

            backupAll = this.dsmd.getBackupAllFoundDevices();
         }

         if(backupAll) {
            this.assureAlertError(noEligibleDevice, noDevicesFoundForAll);
         }
      }

      if(CryptoException.statusCode != 0) {
         ++counter;
         executionCounter = counter;
      }

      return selected;
   }

   /**
    * Opens the disk safe, connects to the agent, selects devices, maps database instances, builds
    * and backs up a new recovery point, then merges old points. The outer finally returns the disk
    * safe and closes the agent connection on every exit from the try block, including early
    * returns and exceptions.
    */
   protected void replicate() throws InterruptedException {
      int counter = executionCounter;
      boolean ready = this.openDiskSafe();
      // If the disk safe cannot be opened the method returns before the try, so neither
      // returnDiskSafe nor closeConnection runs.
      if(counter == 0 && !ready) {
         return;
      }

      try {
         if(counter == 0) {
            ready = this.connectAndAuthenticate();
         }

         if(!ready) {
            return;
         }

         // The disk safe's encryption and compression settings are copied into the context and
         // saved before any device is sent.
         this.ctx.addContextData(strings[2], this.dsmd.getEncryptionType());
         this.ctx.addContextData(strings[4], this.dsmd.getCompType());
         this.ctx.addContextData(strings[3], Integer.valueOf(this.dsmd.getCompLevel()));
         this.saveTaskExecutionContext();

         // getAgentDevices alerts rather than throws when the agent's list cannot be read, so
         // selection still runs on whatever the conversion returned.
         List<Device> devices = this.selectDevicesToReplicate(this.getAgentDevices());
         this.saveTaskExecutionContext();
         Map<Device, List<InstanceDiscovery>> databaseInstancesByDevice = new HashMap<>();
         // Mapping runs only when the policy names database instances. The mount points of the
         // selected devices are indexed so that each discovered data directory can be assigned to
         // the device holding it; if two selected devices list the same mount point, the later one
         // wins.
         if(counter == 0 && !this.policySpec.getDatabaseInstances().isEmpty()) {
            this.info(mappingDatabaseInstances);
            Map<String, Device> devicesByMountPoint = new HashMap<>();
            for(Device device : devices) {
               for(String mountPoint : device.getLastFileSystemProperties().getMountPoints()) {
                  devicesByMountPoint.put(mountPoint, device);
               }
            }

            Iterator instanceSpecs = this.policySpec.getDatabaseInstances().iterator();
            while(instanceSpecs.hasNext()) {
               DatabaseInstanceSpec instanceSpec = (DatabaseInstanceSpec) instanceSpecs.next();
               // Unless the spec asks for an alternate hostname, the agent's hostname is written
               // into the spec before connecting, which changes the spec object held by the
               // policy.
               if(!instanceSpec.getUseAlternateHostname()) {
                  instanceSpec.setHostname(this.agent.getHostname());
               }

               // Each instance spec gets its own connection; the finally below closes it if it
               // connected, and a failure to close is only printed.
               DatabaseConnection connection = DatabaseConnectionFactory.getDatabaseConnection(DatabaseConnectionInfoFactory.getDatabaseConnectionInfo(instanceSpec));
               DatabaseInstanceDiscoveryWorker discoveryWorker = new DatabaseInstanceDiscoveryWorker(this.ctx, connection);
               try {
                  discoveryWorker.run();
                  InstanceDiscovery instanceDiscovery = discoveryWorker.getInstanceDiscovery();
                  String dataDir = instanceDiscovery.getDataDir();
                  // the longest mount point containing the data directory owns the instance
                  String bestMountPoint = "";
                  for(String mountPoint : devicesByMountPoint.keySet()) {
                     // Example: data directory /var/lib/db with mount points / and /var selects
                     // /var, because both are prefixes and /var is longer (4 characters against
                     // 1).
                     if(dataDir.startsWith(mountPoint) && mountPoint.length() > bestMountPoint.length()) {
                        bestMountPoint = mountPoint;
                     }
                  }

                  // An empty result means no selected device holds the data directory, and the
                  // instance is dropped without an alert.
                  if(!bestMountPoint.equals("")) {
                     Device device = devicesByMountPoint.get(bestMountPoint);
                     if(!databaseInstancesByDevice.containsKey(device)) {
                        databaseInstancesByDevice.put(device, new ArrayList<>());
                     }

                     // The discovery result takes the port, credentials and alternate directories
                     // from the spec, so backupDevice can reach and describe the instance later.
                     instanceDiscovery.setPortNumber(instanceSpec.getPortNumber());
                     instanceDiscovery.setUsername(instanceSpec.getUsername());
                     instanceDiscovery.setPassword(instanceSpec.getPassword());
                     instanceDiscovery.setAlternateDataDir(instanceSpec.getDataDir());
                     instanceDiscovery.setAlternateInstallDir(instanceSpec.getInstallDir());
                     databaseInstancesByDevice.get(device).add(instanceDiscovery);
                  }
               } catch (WorkerException e) {
                  // A failed discovery alerts for that instance only, and the loop moves on to the
                  // next spec.
                  this.assureAlertErrorWithException(e, databaseInstanceDiscoveryFailed, databaseDiscoveryAtFailed, instanceSpec.getHostname(), instanceSpec.getPortNumber(), instanceSpec.getUsername());
               } finally {
                  if(connection.connected()) {
                     try {
                        connection.close();
                     } catch (SQLException closeError) {
                        closeError.printStackTrace();
                     }
                  }
               }
            }
         }

         // The recovery point is created before any device is sent; the finally below runs cleanup
         // and close whether the backup succeeds, fails or is interrupted.
         RecoveryPoint recoveryPoint = this.dsmd.newRecoveryPoint(DiskSafeFacade.convertOSType(this.osFlags));
         try {
            this.policyStats.setRecoveryPointID(recoveryPoint.getId());
            this.policyStats.setCreatedOnTimestamp(recoveryPoint.getCreatedOnTimestamp());
            this.saveTaskExecutionContext();
            // Specs are built for every selected device up front, then backed up one at a time;
            // backupFinished and save run only when backupDevices returns normally.
            this.backupDevices(recoveryPoint, this.buildBackupSpecs(recoveryPoint, devices, this.policySpec.getExcludeKnownDiskSafes(), databaseInstancesByDevice));
            recoveryPoint.backupFinished();
            recoveryPoint.save();
         } finally {
            try {
               if(counter == 0) {
                  // cleanupRecoveryPoint is called with true, and a true result is logged with the
                  // message saying no device completed and the point is being deleted.
                  if(this.dsmd.cleanupRecoveryPoint(recoveryPoint.getId(), true)) {
                     this.info(deletingRecoveryPointAfterFailure, recoveryPoint.getId());
                  }
               } else {
                  this.info(deletingRecoveryPointAfterFailure, recoveryPoint.getId());
               }
            } catch (Throwable cleanupError) {
               this.logErrorException(new LocalizedException(cleanupError), recoveryPointCleanupFailed, recoveryPoint.getId());
            }

            recoveryPoint.close();
         }

         // Merging runs only after the recovery point block completes normally; an
         // InterruptedException from the backup skips it.
         this.info(cdpSyncCompleted);
         this.mergeRecoveryPoints();
      } catch (MetaDataException e) {
         // Only MetaDataException is turned into an alert here; other exceptions propagate once
         // the finally has run.
         this.alertErrorWithException(e, replicationFailed, recoveryPointCreateFailed);
      } finally {
         this.returnDiskSafe();
         this.closeConnection();
      }
   }

   /**
    * Checks the server-wide disk quotas, given as a minimum percentage of free space, on the disks
    * holding the working directory and the disk safe, then the byte quotas of the disk safe's
    * volume. A hard limit alerts and throws HardQuotaException, while a soft limit only warns. A
    * path or cache entry that cannot be read is warned about as an inaccurate check and skipped.
    * setUp calls this once and backupDevices again before each device.
    */
   private void checkQuotas() throws IOException, HardQuotaException {
      int counter = executionCounter;
      ServerProperties serverProperties = ServerFacade.getServerProperties();
      Integer hardQuota = serverProperties.getHardQuota();
      Integer softQuota = serverProperties.getSoftQuota();
      Set<File> files = new HashSet<>();
      // The set drops duplicate File values, and checkedDevices below drops distinct paths that
      // resolve to the same native disk, so each disk is checked at most once.
      files.add(new File((new File("")).getCanonicalPath()));
      files.add(this.diskSafePointer.getDiskSafeFile());
      ArrayList checkedDevices = new ArrayList();

      for(File file : files) {
         String canonicalPath = null;

         try {
            canonicalPath = file.getCanonicalPath();
            if(counter != 0) {
               return;
            }
         } catch (IOException e) {
            this.assureAlertWarn(inaccurateQuotaCheck, canonicalPathFailed, file.getPath());
            if(counter == 0) {
               continue;
            }
         }

         NativeDiskCacheEntry cacheEntry;
         try {
            // Disk figures come from a cache; an entry that failed to update, has not loaded yet
            // or loaded with an error is warned about and skipped instead of blocking replication.
            cacheEntry = NativeDiskCache.getInstance().getCacheEntry(canonicalPath);
         } catch (CacheUpdateException e) {
            this.assureAlertWarnWithException(e, inaccurateQuotaCheck, nativeDiskReadError, canonicalPath);
            continue;
         }

         if(counter == 0) {
            if(!cacheEntry.getLoaded()) {
               this.assureAlertWarn(inaccurateQuotaCheck, nativeDiskNotRead, canonicalPath);
               continue;
            }

            if(cacheEntry.getLoadException() != null) {
               this.assureAlertWarnWithException(cacheEntry.getLoadException(), inaccurateQuotaCheck, nativeDiskReadError, canonicalPath);
               continue;
            }
         }

         NativeDisk nativeDisk = cacheEntry.getNativeDisk();
         boolean alreadyChecked = checkedDevices.contains(nativeDisk.getDevice());
         if(counter == 0) {
            if(alreadyChecked) {
               continue;
            }

            checkedDevices.add(nativeDisk.getDevice());
         }

         Long freeBytes = nativeDisk.getFreeBytes();
         Long capacityBytes = nativeDisk.getCapacityBytes();
         // Example: 5 GB free of 100 GB gives 5.0 percent, and with a hard quota of 10 that is
         // below the limit, so the run stops. A capacity of zero makes the ratio infinite or NaN,
         // and neither compares as below a quota.
         Double percentFree = freeBytes.doubleValue() / capacityBytes.doubleValue() * 100.0;
         boolean belowLimit = percentFree.doubleValue() < hardQuota.intValue();
         if(counter == 0) {
            if(belowLimit) {
               this.assureAlertError(diskHardQuotaReached, diskHardQuotaReached);
               this.assureAlertError(diskHardQuotaReached, replicationExceedsHardQuota, hardQuota, nativeDisk.getDevice());
               this.assureAlertError(diskHardQuotaReached, remainingCapacity, NonLocalizedByteSizeFormatter.getFriendlyString(freeBytes), NonLocalizedByteSizeFormatter.getFriendlyString(capacityBytes), percentFree.longValue());
               // The three error lines share one alert key and are added before the throw; the
               // callers then add a second alert about terminating.
               throw new HardQuotaException();
            }

            // Reached only when the hard limit passed. Example: 15 percent free passes a hard
            // quota of 10 but is below a soft quota of 20, so the warnings below are added.
            belowLimit = percentFree.doubleValue() < softQuota.intValue();
         }

         if(belowLimit) {
            if(counter == 0) {
               // The soft-quota warning is added once per execution context, because setUp and
               // every device call this method again.
               if(this.ctx.containsAlertWithKey(diskSoftQuotaReached) == null) {
                  this.assureAlertWarn(diskSoftQuotaReached, diskSoftQuotaReached);
                  this.assureAlertWarn(diskSoftQuotaReached, replicationExceedsSoftQuota, softQuota, nativeDisk.getDevice());
                  this.assureAlertWarn(diskSoftQuotaReached, remainingCapacity, NonLocalizedByteSizeFormatter.getFriendlyString(freeBytes), NonLocalizedByteSizeFormatter.getFriendlyString(capacityBytes), percentFree.longValue());
               }
            } else {
               this.assureAlertWarn(diskSoftQuotaReached, remainingCapacity, NonLocalizedByteSizeFormatter.getFriendlyString(freeBytes), NonLocalizedByteSizeFormatter.getFriendlyString(capacityBytes), percentFree.longValue());
            }
         }

         if(counter != 0) {
            break;
         }
      }

      // When the disk-safe pointer has no volume, the volume check is skipped entirely.
      Volume volume = this.diskSafePointer.getVolume();
      if(counter == 0) {
         if(volume == null) {
            return;
         }

         volume = this.diskSafePointer.getVolume();
      }

      VolumeCacheEntry volumeEntry = (VolumeCacheEntry)VolumeCache.getInstance().getCacheEntry(volume);
      Double volumeSoftQuota = volume.getSoftQuota();
      Double volumeHardQuota = volume.getHardQuota();
      Volume.VolumeQuotaType quotaType = volume.getVolumeQuotaType();
      Double usedBytes = 0.0;
      String softQuotaText = null;
      String hardQuotaText = null;
      String remainingText = null;
      if(counter == 0) {
         // The used size follows the quota type: the volume's on-disk size or its total delta
         // size. Any other type leaves used bytes at 0 and the three texts null.
         switch(quotaType) {
         case ON_DISK_SIZE:
            usedBytes = volumeEntry.getOnDiskSize().doubleValue();
            softQuotaText = NonLocalizedByteSizeFormatter.getFriendlyString(volumeSoftQuota);
            hardQuotaText = NonLocalizedByteSizeFormatter.getFriendlyString(volumeHardQuota);
            remainingText = NonLocalizedByteSizeFormatter.getFriendlyString(Double.valueOf(volumeHardQuota.doubleValue() - usedBytes.doubleValue()));
            break;
         case DELTA_SIZE:
            usedBytes = volumeEntry.getTotalDeltaSize().doubleValue();
            softQuotaText = NonLocalizedByteSizeFormatter.getFriendlyString(volumeSoftQuota);
            hardQuotaText = NonLocalizedByteSizeFormatter.getFriendlyString(volumeHardQuota);
            remainingText = NonLocalizedByteSizeFormatter.getFriendlyString(Double.valueOf(volumeHardQuota.doubleValue() - usedBytes.doubleValue()));
            break;
         default:
            break;
         }
      } else {
         softQuotaText = NonLocalizedByteSizeFormatter.getFriendlyString(volumeSoftQuota);
         hardQuotaText = NonLocalizedByteSizeFormatter.getFriendlyString(volumeHardQuota);
         remainingText = NonLocalizedByteSizeFormatter.getFriendlyString(Double.valueOf(volumeHardQuota.doubleValue() - usedBytes.doubleValue()));
      }

      // Example: a hard quota of 100 GB with 80 GB used gives 20 percent remaining; this figure
      // appears in both the hard and the soft messages.
      Double percentRemaining = (volumeHardQuota - usedBytes) / volumeHardQuota * 100.0;
      boolean overLimit = usedBytes.doubleValue() > volumeHardQuota.doubleValue();
      if(counter == 0) {
         if(overLimit) {
            if(this.ctx.containsAlertWithKey(volumeHardQuotaReached) == null) {
               this.assureAlertWarn(volumeHardQuotaReached, volumeHardQuotaReached);
               this.assureAlertWarn(volumeHardQuotaReached, replicationExceedsVolumeHardQuota, hardQuotaText, volume.getName());
               this.assureAlertWarn(volumeHardQuotaReached, remainingCapacity, remainingText, hardQuotaText, percentRemaining.longValue());
            }

            // Unlike the disk check, the volume hard limit is reported as warnings, added once per
            // context, yet the exception is thrown on every call that is over the limit.
            throw new HardQuotaException();
         }

         overLimit = usedBytes.doubleValue() > volumeSoftQuota.doubleValue();
      }

      if(overLimit) {
         if(counter == 0) {
            // When a soft-quota alert already exists the method returns without adding its
            // remaining-capacity line again.
            if(this.ctx.containsAlertWithKey(volumeSoftQuotaReached) != null) {
               return;
            }

            this.assureAlertWarn(volumeSoftQuotaReached, volumeSoftQuotaReached);
            this.assureAlertWarn(volumeSoftQuotaReached, replicationExceedsVolumeSoftQuota, softQuotaText, volume.getName());
         }

         this.assureAlertWarn(volumeSoftQuotaReached, remainingCapacity, remainingText, hardQuotaText, percentRemaining.longValue());
      }
   }

   /**
    * Picks the IDs of recovery points to merge away so that at most the policy limit remain,
    * lowest IDs first. Points that are backing up, being deleted or locked neither count toward
    * the limit nor are merged. Returns an empty list when the count is within the limit.
    */
   private List<Long> getRecoveryPointsToDelete() throws InterruptedException {
      List<Long> deletable = new ArrayList<>();
      Integer limit = this.policySpec.getRecoveryPointLimit();
      this.info(keepingRecoveryPoints, limit);
      List recoveryPoints = this.dsmd.getNondeletedRecoveryPoints();
      List availablePoints = new ArrayList();
      List mergeCandidates = new ArrayList();
      List countedPoints = new ArrayList();
      Map latestCompletePoints = new HashMap();
      Iterator pointIterator = recoveryPoints.iterator();

      while(pointIterator.hasNext()) {
         RecoveryPoint recoveryPoint = (RecoveryPoint)pointIterator.next();
         Iterator membershipIterator = recoveryPoint.getRecoveryPointMemberships().iterator();
         while(membershipIterator.hasNext()) {
            RecoveryPointMembership membership = (RecoveryPointMembership)membershipIterator.next();
            // Later points in the iteration overwrite earlier ones, so each device ID ends up
            // mapped to the last listed point in which its membership is complete.
            if(membership.getState() == RecoveryPointMembership.MemberState.COMPLETE) {
               latestCompletePoints.put(membership.getUniqueID(), recoveryPoint);
            }
         }

         if(recoveryPoint.getState() != RecoveryPoint.RecoveryPointState.BACKINGUP
               && recoveryPoint.getState() != RecoveryPoint.RecoveryPointState.DELETING
               && recoveryPoint.getState() != RecoveryPoint.RecoveryPointState.LOCKED) {
            mergeCandidates.add(recoveryPoint);
            countedPoints.add(recoveryPoint);
         }

         if(recoveryPoint.getState() == RecoveryPoint.RecoveryPointState.AVAILABLE) {
            availablePoints.add(recoveryPoint);
         }
      }

      // the last recovery point holding a complete membership of a device is never merged away
      Iterator keptIterator = latestCompletePoints.values().iterator();
      while(keptIterator.hasNext()) {
         mergeCandidates.remove(keptIterator.next());
      }

      // Example: limit 5 with 8 counted points, 2 of them protected, leaves 6 candidates; min(8 −
      // 5, 6) = 3, so the three lowest IDs are chosen. When protection leaves fewer candidates
      // than the excess, fewer are chosen and the count stays above the limit.
      if(countedPoints.size() > limit.intValue()) {
         Integer count = Math.min(countedPoints.size() - limit.intValue(), mergeCandidates.size());
         Collections.sort(mergeCandidates, recoveryPointIdComparator);

         for(int index = 0; index < count.intValue(); ++index) {
            deletable.add(((RecoveryPoint)mergeCandidates.get(index)).getId());
         }
      }

      return deletable;
   }

   /**
    * Computes the points to merge and, when there are any, stores a copy of their IDs in the
    * context and saves it before merging, so the saved record lists the points being merged.
    */
   private void mergeRecoveryPoints() throws InterruptedException {
      this.checkInterrupt();
      List recoveryPointIds = this.getRecoveryPointsToDelete();
      if(executionCounter == 0) {
         if(recoveryPointIds.isEmpty()) {
            return;
         }

         this.setRunningStatus(mergingRecoveryPoints);
         this.ctx.addContextData(strings[7], new ArrayList(recoveryPointIds));
         this.saveTaskExecutionContext();
         this.doMerge(recoveryPointIds);
         this.info(rotationComplete);
      }

   }

   /**
    * Builds one AgentBackupSpec per selected device, in the same order as the devices. Each spec
    * carries the disk-safe location and its compression and encryption settings, the seed flag and
    * last session key from the recovery point, the exclusions and the device's last known
    * properties.
    */
   private List<AgentBackupSpec> buildBackupSpecs(RecoveryPoint recoveryPoint, List<Device> agentDevices, Boolean excludeKnownDiskSafes, Map<Device, List<InstanceDiscovery>> databaseInstancesByDevice) {
      int counter = executionCounter;
      List<AgentBackupSpec> specs = new ArrayList<>();
      ArrayList diskSafeExclusions = new ArrayList();
      // Other disk safes on this agent are excluded only when both the edition check and the
      // policy flag are true.
      boolean excludeDiskSafes = UIInsulator.getInstance().isStandardEdition();
      if(counter == 0 && excludeDiskSafes) {
         excludeDiskSafes = excludeKnownDiskSafes;
      }

      if(excludeDiskSafes) {
         Iterator pointers = DiskSafeFacade.getDiskSafePointers(this.agent).iterator();

         while(pointers.hasNext()) {
            DiskSafePointer pointer = (DiskSafePointer)pointers.next();
            // Each disk-safe path on the agent becomes an exclusion, and the same list is appended
            // to every device's spec.
            diskSafeExclusions.add(new FileExclusion(pointer.getDiskSafePath(), true, false));
            if(counter != 0) {
               break;
            }
         }
      }

      for(Device device : agentDevices) {
         AgentBackupSpec spec = new AgentBackupSpec();
         spec.setDiskSafePointer(this.diskSafePointer);
         spec.setDiskSafePath(this.diskSafePointer.getFullDiskSafePath());
         spec.setCompressionLevel(this.dsmd.getCompLevel());
         spec.setCompressionType(this.dsmd.getCompType());
         spec.setEncryptionType(this.dsmd.getEncryptionType());
         spec.setRecoveryPointID(recoveryPoint.getId());
         // The recovery point decides whether this device would be a seed; backupDevice chooses
         // the SEED backup type from this flag.
         spec.setSeed(recoveryPoint.wouldNewDeviceBeSeed(device.getUniqueID()));
         spec.setLastSessionKey(recoveryPoint.getLastSessionKey(device.getUniqueID()));
         // Network encryption is requested for every spec, whatever the disk safe's own encryption
         // setting.
         spec.setEncryptNet(true);
         spec.setForceMD5(this.policySpec.getForceMD5());
         spec.setSkipAllVSSWriters(this.policySpec.getSkipAllVSSWriters());
         spec.setExcludeKnownDiskSafes(this.policySpec.getExcludeKnownDiskSafes());
         // Exclusions are compiled per device with a flag saying whether the agent runs Windows;
         // the disk-safe exclusions and the policy's advanced excludes are then appended in that
         // order.
         ArrayList exclusions = ExcludeUtil.compileSelectedExclusions(this.policySpec.getFileAndFolderExcludes(), this.osFlags.equals(CommonProto.SystemVersionInfo.OsFlags.Windows));
         exclusions.addAll(diskSafeExclusions);
         exclusions.addAll(this.policySpec.getAdvancedExcludes());
         spec.setExclusions(exclusions);
         spec.setDeviceID(device.getUniqueID());
         spec.setLastDevicePath(device.getLastDevicePath());
         spec.setLastDeviceSize(device.getLastDeviceSize());
         spec.setDeviceType(device.getDeviceType());
         spec.setContentType(device.getContentType());
         spec.setLastDiskInfo(device.getLastDiskInfo());
         spec.setLastFileSystemProperties(device.getLastFileSystemProperties());
         // A device with no mapped instance gets null from the map, which backupDevice checks
         // before database discovery.
         spec.setDatabaseInstances(databaseInstancesByDevice.get(device));
         if(counter != 0) {
            return specs;
         }

         specs.add(spec);
      }

      return specs;
   }

   /**
    * Backs up each spec in order and checks quotas again before each device. An unreadable quota
    * or a reached hard quota alerts and ends the loop without throwing, leaving the remaining
    * devices unprocessed. A hard quota reported during one device's backup stops the loop after
    * that device.
    */
   private void backupDevices(RecoveryPoint recoveryPoint, List<AgentBackupSpec> backupSpecs) throws InterruptedException {
      int counter = executionCounter;
      Iterator<AgentBackupSpec> iterator = backupSpecs.iterator();

      do {
         if(!iterator.hasNext()) {
            return;
         }

         AgentBackupSpec spec = iterator.next();

         try {
            this.checkQuotas();
         } catch (IOException e) {
            this.assureAlertError(quotaReadFailed, quotaReadFailed);
            return;
         } catch (HardQuotaException e) {
            this.assureAlertError(diskHardQuotaReached, terminatingOnHardQuota);
            return;
         }

         // Per-device failures are handled inside backupDevice, so one failed device does not stop
         // the others.
         this.backupDevice(recoveryPoint, spec);
      } while(!this.hardQuotaHit && counter == 0);

   }

   /**
    * Replicates one device into the recovery point: it asks the agent to start, discovers
    * databases, chooses the backup type, opens a member writer, streams blocks and finishes the
    * member. success stays false unless the backup worker reaches SUCCESS and finishing the member
    * succeeds. The outer finally reports success to the device stats and saves the context on
    * every exit.
    */
   private void backupDevice(RecoveryPoint recoveryPoint, AgentBackupSpec backupSpec) throws InterruptedException {
      int counter = executionCounter;
      boolean success = false;
      String deviceID = backupSpec.getDeviceID();
      // The lookup by ID can return null, so each stats call below is guarded.
      DataProtectionPolicyDeviceStats deviceStats = this.policyStats.getStatsForDevice(backupSpec.getDeviceID());

      try {
         this.checkInterrupt();
         if(counter == 0) {
            if(deviceStats != null) {
               deviceStats.startedDevice();
            }

            this.saveTaskExecutionContext();
         }

         String mountPoint = backupSpec.getLastFileSystemProperties().getPrimaryMountPoint();
         this.setRunningStatusAndLogInfo(requestingReplication, mountPoint, deviceID);
         // The request worker, built in AllBlocks mode with the spec and stats, runs first; its
         // results (excluded default paths, new session key, block counts, whether checksums are
         // needed) are read below.
         AgentBackupRequestWorker requestWorker = new AgentBackupRequestWorker(this.ctx, this.channel, BackupProto.BackupRequest.BackupMode.AllBlocks, backupSpec, deviceStats);

         try {
            requestWorker.run();
         } catch (AgentWorkerException e) {
            // A failed request returns before any member is added to the recovery point; the outer
            // finally still records the device as failed.
            this.assureAlertErrorWithException(e, deviceReplicationFailed, deviceReplicationError, mountPoint, deviceID);
            return;
         }

         this.policyStats.setDefaultPathsExcluded(requestWorker.getDefaultPathsExcluded());
         this.saveTaskExecutionContext();

         List instances = new ArrayList();
         List<InstanceDiscovery> discoveredInstances = backupSpec.getDatabaseInstances();
         // Each mapped instance is translated for metadata, and each of its databases is
         // discovered in detail over the instance's connection. A database that fails discovery is
         // alerted and left out, and the instance keeps the rest.
         if(counter != 0 || discoveredInstances != null) {
            if(counter == 0) {
               this.info(databasesDetected);
               discoveredInstances = backupSpec.getDatabaseInstances();
            }

            for(InstanceDiscovery discoveredInstance : discoveredInstances) {
               DatabaseInstance databaseInstance = DatabaseFacade.translateForMetaData(discoveredInstance);
               List databases = new ArrayList();
               DatabaseConnection connection = discoveredInstance.getConnection();
               Iterator databaseIterator = discoveredInstance.getDatabases().iterator();

               while(databaseIterator.hasNext()) {
                  DatabaseDiscovery discoveredDatabase = (DatabaseDiscovery)databaseIterator.next();
                  this.info(detailedDatabaseDiscovery, discoveredDatabase.getName());
                  DatabaseDiscoveryWorker discoveryWorker = new DatabaseDiscoveryWorker(this.ctx, connection, discoveredDatabase, true);

                  try {
                     discoveryWorker.run();
                     Database database = DatabaseFacade.translateForMetaData(discoveryWorker.getDatabaseDiscovery());
                     database.setDatabaseInstance(databaseInstance);
                     databases.add(database);
                  } catch (WorkerException e) {
                     this.assureAlertErrorWithException(e, databaseDiscoveryFailed, databaseDiscoveryFailedNamed, discoveredDatabase.getName());
                  }

                  if(counter != 0) {
                     break;
                  }
               }

               databaseInstance.setDatabases(databases);
               instances.add(databaseInstance);
               if(counter != 0) {
                  break;
               }
            }
         }

         // The new session key is read here but is only passed on when the member is finished.
         byte[] newSessionKey = requestWorker.getNewSessionKey();
         this.checkInterrupt();
         // Block counts reported by the agent update the spec's file-system properties before they
         // are stored with the member.
         backupSpec.getLastFileSystemProperties().setNumberOfBlocks(requestWorker.getFileSystemNumBlocks());
         backupSpec.getLastFileSystemProperties().setAllocatedBlocks(requestWorker.getFileSystemNumAllocatedBlocks());
         // A seed is an initial replica; otherwise the agent's need for MD5 checksums decides
         // between change tracking (CDP) and a full checksum scan. Within this method the forceMD5
         // flag only chooses the message that explains the scan.
         if(backupSpec.getSeed()) {
            this.setRunningStatusAndLogInfo(initialReplica, mountPoint);
            backupSpec.setBackupType(RecoveryPointMembership.BackupType.SEED);
         } else if(!requestWorker.getNeedMd5s()) {
            this.setRunningStatusAndLogInfo(replicatingWithCdp, mountPoint);
            backupSpec.setBackupType(RecoveryPointMembership.BackupType.CHANGE_TRACKING);
         } else {
            if(!backupSpec.getForceMD5()) {
               this.setRunningStatusAndLogInfo(fullScanCdpOutOfSync, mountPoint);
            } else {
               this.setRunningStatusAndLogInfo(fullScanForcedByPolicy, mountPoint);
            }

            backupSpec.setBackupType(RecoveryPointMembership.BackupType.CHECKSUM);
         }

         if(counter == 0) {
            if(deviceStats != null) {
               deviceStats.setBackupType(backupSpec.getBackupType());
            }
         } else {
            deviceStats.setBackupType(backupSpec.getBackupType());
         }

         this.setVerboseRunningStatus(addingDeviceToRecoveryPoint);

         BlockWriter writer;
         try {
            // If opening the member writer fails, the method returns before the inner try, so
            // finishAddNewMember is not called for this device.
            writer = recoveryPoint.startAddMember(deviceID, backupSpec.getDeviceType(), backupSpec.getContentType(), backupSpec.getLastDeviceSize(), backupSpec.getLastDevicePath(), backupSpec.getLastDiskInfo(), backupSpec.getLastFileSystemProperties(), backupSpec.getBackupType(), instances);
         } catch (BlockStoreException e) {
            this.assureAlertErrorWithException(e, deviceReplicationFailed, deviceReplicationError, mountPoint, deviceID);
            return;
         }

         this.checkInterrupt();
         this.saveTaskExecutionContext();

         AgentBackupWorker backupWorker = null;
         try {
            // The reader for the device's earlier data can be null, so it is closed only when
            // present.
            RecoveryPointReader lastRecoveryPointReader = recoveryPoint.getLastRecoveryPointReader(deviceID, null);

            try {
               this.checkInterrupt();
               backupWorker = new AgentBackupWorker(this.ctx, this.channel, BackupProto.BackupRequest.BackupMode.AllBlocks, backupSpec, writer.getRecoveryPointWriter(), lastRecoveryPointReader, deviceStats);
               this.checkInterrupt();
               backupWorker.run();
            } finally {
               if(counter == 0) {
                  if(lastRecoveryPointReader != null) {
                     lastRecoveryPointReader.close();
                  }
               } else {
                  lastRecoveryPointReader.close();
               }

            }
         } catch (AgentWorkerException e) {
            if(counter == 0) {
               // A hard quota hit during the agent backup sets hardQuotaHit so backupDevices stops
               // after this device. The return still runs the finally below, which finishes the
               // member with success false unless the worker reached SUCCESS.
               if(e.getCause() instanceof HardQuotaException) {
                  this.assureAlertError(diskHardQuotaReached, terminatingOnHardQuota);
                  this.hardQuotaHit = true;
                  return;
               }

               this.assureAlertErrorWithException(e, deviceReplicationFailed, deviceReplicationError, mountPoint, deviceID);
            }
         } catch (BlockStoreException e) {
            this.assureAlertErrorWithException(e, deviceReplicationFailed, deviceReplicationError, mountPoint, deviceID);
         } finally {
            if (counter == 0) {
               if (backupWorker != null) {
                  // Success is judged from the worker's final state, not from the absence of an
                  // exception.
                  success = backupWorker.getWorkerState() == IAgentWorker.WorkerState.SUCCESS;
               }

               try {
                  // The member is finished whenever a writer was opened, passing the success flag
                  // and the new session key; if finishing throws, the device is recorded as
                  // failed.
                  recoveryPoint.finishAddNewMember(success, deviceID, writer, newSessionKey);
               } catch (BlockStoreException e) {
                  this.assureAlertErrorWithException(e, deviceReplicationFailed, deviceReplicationError, mountPoint, deviceID);
                  success = false;
               }
            }

         }
      } finally {
         // Runs on every exit, including the early returns and an InterruptedException, so each
         // device that started also records a finish.
         if(counter == 0) {
            if(deviceStats != null) {
               deviceStats.finishedDevice(success);
            }

            this.saveTaskExecutionContext();
         }
      }

   }

   /**
    * Each character is XORed with one of five keys chosen by its index modulo 5, and the result is
    * interned. XOR is its own inverse, so applying the method twice returns the input. Example:
    * index 7 uses key 62, since 7 % 5 = 2.
    */
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();

      for(int index = 0; chars.length > index; ++index) {
         int key;
         switch(index % 5) {
         case 0:
            key = 33;
            break;
         case 1:
            key = 66;
            break;
         case 2:
            key = 62;
            break;
         case 3:
            key = 6;
            break;
         default:
            key = 25;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      return (new String(chars)).intern();
   }

   static {
      // Runs once when the class loads and assigns each message field and the strings array
      // through decode, so none of them holds a value before this block has run.
      agentDeviceListError = decode("");
      unannotatedMessage = decode("");
      mergingRecoveryPoints = decode("");
      replicationExceedsVolumeSoftQuota = decode("");
      replicationExceedsSoftQuota = decode("");
      databaseDiscoveryAtFailed = decode("");
      detailedDatabaseDiscovery = decode("");
      replicationErrors = decode("");
      deviceDisabledInDiskSafe = decode("");
      databaseInstanceDiscoveryFailed = decode("");
      recoveryPointCleanupError = decode("");
      noSelectedDevicesEligible = decode("");
      requestingReplication = decode("");
      recoveryPointMergeFailed = decode("");
      databasesDetected = decode("");
      recoveryPointCreateFailed = decode("");
      quotaReadFailed = decode("");
      deviceCommitError = decode("");
      mappingDatabaseInstances = decode("");
      cdpPoliciesDisabled = decode("");
      ineligibleTypeWithDevicePath = decode("");
      deviceRemovalError = decode("");
      specificDevicesNotSelected = decode("");
      databaseDiscoveryAt = decode("");
      replicationExceedsVolumeHardQuota = decode("");
      deviceListErrorAlt = decode("");
      addingDeviceToRecoveryPoint = decode("");
      volumeSoftQuotaReached = decode("");
      cdpSyncCompleted = decode("");
      recoveryPointOpenError = decode("");
      newDeviceIdentified = decode("");
      totalBlocksTransferred = decode("");
      deviceReplicationFailed = decode("");
      inaccurateQuotaCheck = decode("");
      invalidLicenseKey = decode("");
      ineligibleTypeWithMountPoint = decode("");
      noDevicesSelected = decode("");
      fullScanCdpOutOfSync = decode("");
      databaseDiscoveryFailed = decode("");
      replicationFailed = decode("");
      rotationComplete = decode("");
      removingDeviceData = decode("");
      initialReplica = decode("");
      totalExecutionTime = decode("");
      replicationExceedsHardQuota = decode("");
      deviceReplicationError = decode("");
      diskHardQuotaReached = decode("");
      nativeDiskNotRead = decode("");
      keepingRecoveryPoints = decode("");
      fullScanForcedByPolicy = decode("");
      deviceListError = decode("");
      selectedDeviceNotFound = decode("");
      remainingCapacity = decode("");
      noDevicesFoundForAll = decode("");
      recoveryPointMerged = decode("");
      canonicalPathFailed = decode("");
      allSelectedDevicesDisabled = decode("");
      rotationErrors = decode("");
      recoveryPointCleanupFailed = decode("");
      mergingRecoveryPoint = decode("");
      terminatingOnHardQuota = decode("");
      databaseDiscoveryFailedNamed = decode("");
      quotaCheckFailed = decode("");
      deletingRecoveryPointAfterFailure = decode("");
      retrievingDeviceList = decode("");
      blocksPerSecond = decode("");
      deviceNotMountedLastSeen = decode("");
      deviceNotMounted = decode("");
      replicatingWithCdp = decode("");
      diskSoftQuotaReached = decode("");
      selectedDevicesIneligible = decode("");
      noEligibleDevice = decode("");
      volumeHardQuotaReached = decode("");
      detailedDatabaseDiscoveryFailed = decode("");
      unexpectedContentType = decode("");
      nativeDiskReadError = decode("");

      // The eight keys are built in a local array and assigned to strings only once all are
      // filled.
      String[] decoded = new String[8];
      decoded[0] = decode("");
      decoded[1] = decode("");
      decoded[2] = decode("");
      decoded[3] = decode("");
      decoded[4] = decode("");
      decoded[5] = decode("");
      decoded[6] = decode("");
      decoded[7] = decode("");
      strings = decoded;
   }

   /**
    * Pairs an instance spec from the policy with its discovery result; both references are set at
    * construction and are only read afterwards.
    */
   private class DiscoveredDatabaseInstance {
      private DatabaseInstanceSpec databaseInstanceSpec;
      private InstanceDiscovery instanceDiscovery;

      public DiscoveredDatabaseInstance(DatabaseInstanceSpec databaseInstanceSpec, InstanceDiscovery instanceDiscovery) {
         this.databaseInstanceSpec = databaseInstanceSpec;
         this.instanceDiscovery = instanceDiscovery;
      }

      public DatabaseInstanceSpec getDatabaseInstanceSpec() {
         return this.databaseInstanceSpec;
      }

      public InstanceDiscovery getInstanceDiscovery() {
         return this.instanceDiscovery;
      }
   }
}

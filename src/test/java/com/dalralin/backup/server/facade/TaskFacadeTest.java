/*
 * Drives the server's facades end to end against a real embedded Derby database, Hibernate, the
 * task scheduler and the disk-safe layer, all started once for the class and stopped in reverse
 * order. Helper methods build fixtures directly: an agent row, a disk safe created through
 * DiskSafeFacade with finished recovery points, and recovery points whose device membership is
 * written straight into the safe's metadata database. Scheduled work is observed by polling for a
 * TaskExecutionContext that has a completion time, so tests wait on the scheduler's own threads.
 * All tests share one database, so each fixture uses its own names, and endedRun filters by task
 * instance wherever a test knows it.
 */
package com.dalralin.backup.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import agent.StandInAgent;

import com.dalralin.DerbyWrapper;
import com.dalralin.DiskSafeWrapper;
import com.dalralin.HibernateWrapper;
import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.Wrapper;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.MetaDataManagerImpl;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabase;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTable;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.EmailTaskExecutionContext;
import com.dalralin.backup.server.om.entity.MergeRecoveryPointsTaskExecutionContext;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointID;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointState;
import com.dalralin.backup.server.om.entity.PolicyTaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.BaseTask;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.DatabaseRestoreSpec;
import com.dalralin.backup.server.task.DatabaseRestoreTask;
import com.dalralin.backup.server.task.EmailTask;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.backup.server.task.VacuumTask;

/**
 * Policies, launches, vacuums, merges, file restores and browsing through TaskFacade and
 * DiskSafeFacade, with the server's database, the task scheduler and the disk safes started in
 * Main's order.
 */
public class TaskFacadeTest {
	/**
	 * Class-wide folder for the Derby database, its log, the Hibernate properties and every disk
	 * safe; it lives as long as the wrappers started on it.
	 */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Holds the wrappers that started, newest first, so stopWrappers shuts them down in reverse
	 * start order and skips any that never started.
	 */
	private static final List<Wrapper> started = new ArrayList<Wrapper>();

	private static final String[] derbyProperties = { "derby.system.home", "derby.stream.error.file" };

	/**
	 * Saved values of derbyProperties, index for index; a null entry means the property was unset
	 * before and is cleared again afterwards.
	 */
	private static final String[] derbyPropertyValues = new String[derbyProperties.length];

	@BeforeClass
	public static void startWrappers() throws Exception {
		for (int i = 0; i < derbyProperties.length; i++) {
			// The old values are read before the log property below overwrites them.
			derbyPropertyValues[i] = System.getProperty(derbyProperties[i]);
		}
		System.setProperty("derby.stream.error.file", new File(temp.getRoot(), "derby.log").getPath());
		File config = temp.newFile("hibernate.properties");
		Writer out = new FileWriter(config);
		try {
			// Hibernate connects to a database under the temporary folder, and create=true makes
			// Derby build it on the first connection.
			out.write("hibernate.connection.url=jdbc:derby:" + new File(temp.getRoot(), "server").getAbsolutePath() + ";create=true\n");
		} finally {
			out.close();
		}
		// Both paths are given ahead of the start loop, so they are in place when the wrappers
		// start.
		DerbyWrapper.getInstance().setDataPath(temp.getRoot().getAbsolutePath());
		HibernateWrapper.getInstance().setConfigFilePath(config.getPath());
		// Started in a fixed order, with each wrapper up before the ones listed after it.
		for (Wrapper wrapper : Arrays.<Wrapper> asList(DerbyWrapper.getInstance(), HibernateWrapper.getInstance(),
				TaskSchedulerWrapper.getInstance(), DiskSafeWrapper.getInstance())) {
			wrapper.start();
			// Added at the front only after start returns, so a wrapper whose start threw is never
			// shut down.
			started.add(0, wrapper);
		}
	}

	@AfterClass
	public static void stopWrappers() throws Exception {
		// Because of the front insertion in startWrappers, this walks the wrappers in reverse
		// start order.
		for (Wrapper wrapper : started) {
			wrapper.shutdown();
		}
		// Derby's engine, which DerbyWrapper shut down, is booted again as it was for the tests
		// that follow in this JVM.
		for (int i = 0; i < derbyProperties.length; i++) {
			if (derbyPropertyValues[i] == null) {
				System.clearProperty(derbyProperties[i]);
			} else {
				System.setProperty(derbyProperties[i], derbyPropertyValues[i]);
			}
		}
		// Runs after the properties are restored, so the new boot reads the original system home
		// and log file.
		Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getDeclaredConstructor().newInstance();
	}

	private static Agent agent(String name) throws Exception {
		Agent agent = new Agent("127.0.0.1", 1);
		agent.setDescription(name);
		// Persisted at once, so the agent has an id before disk safes and policies refer to it.
		EntityManagerFacade.persist(agent);
		return agent;
	}

	/** An open disk safe with the given number of finished recovery points. */
	private static DiskSafePointer diskSafe(String name, Agent agent, int recoveryPoints) throws Exception {
		DiskSafePointer pointer = new DiskSafePointer();
		pointer.setDiskSafePath(new File(temp.getRoot(), name).getAbsolutePath());
		pointer.setDescription(name);
		pointer.setAgent(agent);
		pointer.setOpen(true);
		// Creates both the safe on disk and its pointer; with no encryption and no compression, it
		// can be reopened below without a password.
		DiskSafeFacade.createDiskSafe(pointer, EncryptionType.NONE, CompressionType.NONE, 0, true, agent, null);
		// Opening takes a reference, which the finally block returns even if saving a point fails.
		DiskSafeMetaData meta = DiskSafeManager.getInstance().openDiskSafe(pointer.getDiskSafeFile());
		try {
			for (int i = 0; i < recoveryPoints; i++) {
				RecoveryPoint point = meta.newRecoveryPoint(RecoveryPoint.OSType.LINUX);
				// Each point is marked finished, then saved, then closed, so the safe only ever
				// holds finished points.
				point.backupFinished();
				point.save();
				point.close();
			}
		} finally {
			DiskSafeManager.getInstance().returnDiskSafe(pointer.getDiskSafeFile(), meta);
		}
		return pointer;
	}

	/**
	 * A finished recovery point, with a device mounted at mountPoint unless it is null, holding
	 * the databases of instance unless it is null.
	 */
	private static Long recoveryPoint(DiskSafePointer pointer, String mountPoint, DatabaseInstance instance) throws Exception {
		DiskSafeMetaData meta = DiskSafeManager.getInstance().openDiskSafe(pointer.getDiskSafeFile());
		RecoveryPoint point;
		try {
			point = meta.newRecoveryPoint(RecoveryPoint.OSType.WINDOWS);
			point.backupFinished();
			point.save();
			point.close();
		} finally {
			DiskSafeManager.getInstance().returnDiskSafe(pointer.getDiskSafeFile(), meta);
		}
		if (mountPoint != null) {
			// A backup stores the device through its block store, whose SQL is hidden: the
			// device's complete membership is written as a backup leaves it.
			DiskSafeManager.getInstance().closeDiskSafe(pointer.getDiskSafeFile());
			EntityManager em = MetaDataManagerImpl.getEntityManagerFactory(
					new File(pointer.getDiskSafeFile(), DiskSafeMetaData.METADATA_DIR)).createEntityManager();
			try {
				em.getTransaction().begin();
				Device device = new Device();
				device.setUniqueID("device at " + mountPoint);
				device.setDeviceType(Device.DeviceType.VOLUME);
				device.setContentType(Device.ContentType.NTFS);
				// Block size 4096 and a single mount point; browsing lists that mount point as the
				// recovery point's top directory.
				device.setLastFileSystemProperties(new FileSystemProperties(4096, 1L, 1L, Collections.singleton(mountPoint)));
				em.persist(device);
				// em.find loads the point into this entity manager, because the instance returned
				// by newRecoveryPoint came from metadata that has since been handed back.
				RecoveryPointMembership member = new RecoveryPointMembership(em.find(RecoveryPoint.class, point.getId()), device,
						RecoveryPointMembership.BackupType.SEED, 0);
				member.setState(RecoveryPointMembership.MemberState.COMPLETE);
				if (instance != null) {
					member.getDatabaseInstances().add(instance);
				}
				em.persist(member);
				// Each database and then each of its tables are persisted after the membership,
				// all inside the one transaction committed below.
				if (instance != null) {
					for (Database database : instance.getDatabases()) {
						em.persist(database);
						for (DatabaseTable table : database.getTables()) {
							em.persist(table);
						}
					}
				}
				em.getTransaction().commit();
			} finally {
				em.close();
			}
		}
		// The id was assigned when the point was saved, and it still names the point after the
		// safe was closed and reopened.
		return point.getId();
	}

	private static DPPInfo policy(Agent agent, DiskSafePointer pointer, String crontab) throws Exception {
		DPPInfo info = new DPPInfo();
		info.setAgent(agent);
		info.setPointer(pointer);
		info.setName("nightly " + pointer.getDescription());
		info.setEnabled(true);
		info.setFrequencyType(FrequencyType.CRONTAB);
		info.setCrontabEntry(new CrontabEntry(crontab));
		// A limit of 3 points, plus three flags set to true, which policyIsListed... reads back
		// from the stored instance.
		info.setRecoveryPointLimit(3);
		info.setDescription("every night");
		info.setForceMD5(true);
		info.setSkipAllVSSWriters(true);
		info.setExcludeKnownDiskSafes(true);
		// The returned DPPInfo carries the task instance id that scheduleOf and endedRun look up.
		return TaskFacade.createDataProtectionPolicy(info, null, null, null);
	}

	private static TaskSchedule scheduleOf(DPPInfo info) {
		TaskInstance instance = EntityManagerFacade.find(TaskInstance.class, info.getTaskInstanceID());
		// Takes the first schedule of the instance; if the instance has none, next() throws
		// NoSuchElementException.
		return instance.getTaskScheduleCollection().iterator().next();
	}

	/** The context of the instance's run that ended, waiting up to 60 s for it. */
	private static TaskExecutionContext endedRun(Class<? extends Task> taskClass, UUID instanceId) throws Exception {
		// 600 passes of 100 ms make up the 60 s limit. Each pass queries again, so contexts that
		// scheduler threads write in the meantime are seen.
		for (int i = 0; i < 600; i++) {
			for (TaskExecutionContext ctx : EntityManagerFacade.findByQueryParameter(TaskExecutionContext.class,
					new QueryParameter<Class<?>>("taskClass", "taskClass", taskClass, QueryComparisonOperator.EQUAL))) {
				// Only runs with a completion time count. A null instanceId accepts any ended run
				// of the class, which works because each task class passed with null runs just
				// once in this class.
				if (ctx.getCompletionTime() != null && (instanceId == null || instanceId.equals(ctx.getTaskInstance().getId()))) {
					return ctx;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no run of " + taskClass.getSimpleName() + " ended");
	}

	@Test
	public void diskSafeKeepsItsDevicesAndSettingsAcrossCloseAndOpen() throws Exception {
		DiskSafePointer pointer = diskSafe("settings", agent("settings agent"), 0);
		DiskSafeFacade.addDeviceToDiskSafe(pointer, "dev-a", Device.DeviceType.VOLUME, Device.ContentType.EXT3, true);
		DiskSafeFacade.addDeviceToDiskSafe(pointer, "dev-b", Device.DeviceType.DISK, Device.ContentType.MBR, true);
		// dev-a stays but is disabled, and dev-b is removed next, so one stored device is left.
		DiskSafeFacade.disableDevice(pointer, "dev-a");
		for (Device device : DiskSafeFacade.getDevicesForDiskSafe(pointer)) {
			if (device.getUniqueID().equals("dev-b")) {
				DiskSafeFacade.removeDeviceFromDiskSafe(pointer, device);
			}
		}
		// Level 5 is asked for, but the reopened safe reports level 1, as asserted below.
		DiskSafeFacade.setCompression(pointer, CompressionType.QUICKLZ, 5);
		DiskSafeFacade.setBackupAllFoundDevices(pointer, false);
		assertFalse(DiskSafeFacade.backupAllDevices(pointer));
		DiskSafeSizeStats stats = DiskSafeFacade.getSizeData(pointer);
		assertTrue(stats.getSizeInBytes() > 0);
		// A fresh safe has metadata files on disk but no blocks yet.
		assertEquals(0L, stats.getBlocksCount());

		// While this reference is held, close must fail with COULD_NOT_CLOSE_DISK_SAFE and leave
		// the pointer open; meta is kept to show later that the real close shuts it.
		DiskSafeMetaData meta = DiskSafeManager.getInstance().openDiskSafe(pointer.getDiskSafeFile());
		try {
			DiskSafeFacade.close(pointer);
			fail("a disk safe in use was closed");
		} catch (DiskSafeException expected) {
			assertEquals(DiskSafeFacade.COULD_NOT_CLOSE_DISK_SAFE, expected.getMsgKey());
		} finally {
			DiskSafeManager.getInstance().returnDiskSafe(pointer.getDiskSafeFile(), meta);
		}
		assertTrue(EntityManagerFacade.find(DiskSafePointer.class, pointer.getId()).getOpen());
		// With the reference returned, close now succeeds and shuts the same meta instance.
		DiskSafeFacade.close(pointer);
		assertFalse(meta.isOpen());
		assertFalse(EntityManagerFacade.find(DiskSafePointer.class, pointer.getId()).getOpen());

		// Re-read, so open works on the stored pointer rather than on the instance used before the
		// close.
		pointer = EntityManagerFacade.find(DiskSafePointer.class, pointer.getId());
		DiskSafeFacade.open(pointer);
		assertTrue(EntityManagerFacade.find(DiskSafePointer.class, pointer.getId()).getOpen());
		List<DiskSafeData> diskSafes = DiskSafeFacade.getDiskSafes(pointer.getAgent());
		assertEquals(1, diskSafes.size());
		DiskSafeData data = diskSafes.get(0);
		assertEquals(pointer.getId(), data.getId());
		assertTrue(data.getOpen());
		// Only dev-a is left, and it is still disabled.
		assertEquals(Integer.valueOf(1), data.getDeviceCount());
		assertEquals("dev-a", data.getStoredDevices().get(0).getUniqueID());
		assertFalse(data.getStoredDevices().get(0).isEnabled());
		assertEquals(CompressionType.QUICKLZ, data.getCompressionType());
		assertEquals(Integer.valueOf(1), data.getCompressionLevel());
		assertFalse(data.getBackupAllDevices());
		assertEquals(EncryptionType.NONE, data.getEncryptionType());

		// Delete removes both the directory on disk and the pointer row.
		DiskSafeFacade.delete(pointer);
		assertFalse(pointer.getDiskSafeFile().exists());
		assertNull(EntityManagerFacade.find(DiskSafePointer.class, pointer.getId()));
	}

	@Test
	public void policyIsListedDisabledAndEnabledAgainWithANewNextExecutionTime() throws Exception {
		Agent agent = agent("policy agent");
		DPPInfo info = policy(agent, diskSafe("policy", agent, 0), "30 2 * * *");

		boolean listed = false;
		for (TaskInstance instance : TaskFacade.getAllPolicies()) {
			listed |= instance.getId().equals(info.getTaskInstanceID());
		}
		assertTrue(listed);
		DPPInfo stored = new DPPInfo(EntityManagerFacade.find(DiskSafeTaskInstance.class, info.getTaskInstanceID()));
		assertEquals("every night", stored.getDescription());
		assertTrue(stored.getForceMD5() && stored.getSkipAllVSSWriters() && stored.getExcludeKnownDiskSafes());

		TaskSchedule schedule = scheduleOf(info);
		// The crontab means 02:30 every day, so the next time falls within the coming day: it is
		// not due now, but it is due 86,460,000 ms (one day and one minute) from now.
		assertFalse(schedule.isDue(new Date()));
		assertTrue(schedule.isDue(new Date(new Date().getTime() + 24L * 3600 * 1000 + 60000)));

		// Disabling updates both the task instance and its schedule, which are checked separately
		// below.
		TaskFacade.disableTask(schedule);
		assertFalse(EntityManagerFacade.find(TaskInstance.class, info.getTaskInstanceID()).getEnabled());
		schedule = scheduleOf(info);
		assertFalse(schedule.getEnabled());
		// A next time at the epoch is already past, yet a disabled schedule still reports it is
		// not due.
		schedule.setNextExecutionTime(new Date(0));
		EntityManagerFacade.merge(schedule);
		assertFalse(scheduleOf(info).isDue(new Date()));

		// Enabling computes a fresh next time, so the epoch time set above no longer makes the
		// schedule due.
		TaskSchedule enabled = TaskFacade.enableTask(schedule);
		assertTrue(EntityManagerFacade.find(TaskInstance.class, info.getTaskInstanceID()).getEnabled());
		Date now = new Date();
		assertFalse(enabled.isDue(now));
		assertTrue(enabled.isDue(new Date(now.getTime() + 24L * 3600 * 1000 + 60000)));
	}

	@Test
	public void launchedPolicyRunsThroughTheSchedulerWhichRecordsItsEnd() throws Exception {
		Agent agent = agent("launch agent");
		// Midnight on January 1 keeps the scheduler from firing the policy by itself within the
		// test, so only launchTask starts this run.
		DPPInfo info = policy(agent, diskSafe("launch", agent, 0), "0 0 1 1 *");
		TaskFacade.launchTask(scheduleOf(info));

		TaskExecutionContext ctx = endedRun(DataProtectionPolicyTask.class, info.getTaskInstanceID());
		assertTrue(ctx instanceof PolicyTaskExecutionContext);
		assertEquals(info.getTaskInstanceID(), ctx.getTaskInstance().getId());
		// the policy spec is read under a hidden key, so the run ends in an error
		assertEquals(TaskState.ERROR, ctx.getState());
		// Once the run has ended, the instance is no longer reported as running.
		assertFalse(TaskFacade.isTaskRunning(ctx.getTaskInstance()));
	}

	@Test
	public void aPolicyWhoseTimeHasComeRunsAndGetsItsNextTime() throws Exception {
		Agent agent = agent("due agent");
		DPPInfo info = policy(agent, diskSafe("due", agent, 0), "0 0 1 1 *");
		TaskSchedule schedule = scheduleOf(info);
		// Pushing the next time into the past lets the scheduler start the run itself, without
		// launchTask.
		schedule.setNextExecutionTime(new Date(0));
		EntityManagerFacade.merge(schedule);

		TaskExecutionContext ctx = endedRun(DataProtectionPolicyTask.class, info.getTaskInstanceID());
		assertEquals(TaskState.ERROR, ctx.getState());
		// After the run, the schedule has moved on to a future time.
		assertFalse(scheduleOf(info).isDue(new Date()));
	}

	@Test
	public void vacuumRunsThroughTheScheduler() throws Exception {
		Agent agent = agent("vacuum agent");
		DiskSafePointer pointer = diskSafe("vacuum", agent, 0);
		// added, never backed up: it has no block store yet
		DiskSafeFacade.addDeviceToDiskSafe(pointer, "dev-new", Device.DeviceType.VOLUME, Device.ContentType.EXT3, true);
		TaskFacade.scheduleVacuum(pointer);

		// A null instance id is enough, because this is the only VacuumTask that runs in this
		// class.
		TaskExecutionContext ctx = endedRun(VacuumTask.class, null);
		assertEquals(TaskState.FINISHED, ctx.getState());
	}

	@Test
	public void mergeRunsThroughTheSchedulerAndMayNotLeaveNoRecoveryPoint() throws Exception {
		Agent agent = agent("merge agent");
		DiskSafePointer pointer = diskSafe("merge", agent, 2);
		DiskSafeMetaData meta = DiskSafeManager.getInstance().openDiskSafe(pointer.getDiskSafeFile());
		List<Long> ids;
		try {
			ids = meta.getRecoveryPointIDs();
		} finally {
			DiskSafeManager.getInstance().returnDiskSafe(pointer.getDiskSafeFile(), meta);
		}
		// Merging both points would leave none, so the request must be refused with
		// CANNOT_REMOVE_LAST_RECOVERY_POINT.
		try {
			DiskSafeFacade.mergeRecoveryPoints(pointer, ids);
			fail("a merge of every recovery point was asked");
		} catch (DiskSafeException expected) {
			assertEquals(DiskSafeFacade.CANNOT_REMOVE_LAST_RECOVERY_POINT, expected.getMsgKey());
		}

		// The point has no devices, so its top directory has no children.
		assertEquals(Integer.valueOf(0), DiskSafeFacade.getDirectoryChildCount(pointer, ids.get(0), ""));
		// Only the first id is merged, so exactly the second point should remain afterwards.
		TaskInstance instance = DiskSafeFacade.mergeRecoveryPoints(pointer, ids.subList(0, 1));
		TaskExecutionContext ctx = endedRun(MergeRecoveryPointsTask.class, instance.getId());
		assertTrue(ctx instanceof MergeRecoveryPointsTaskExecutionContext);
		assertEquals(instance.getId(), ctx.getTaskInstance().getId());
		assertEquals(TaskState.FINISHED, ctx.getState());
		// The merged points are recorded against this run's context and can be read back by
		// context id.
		List<MergedRecoveryPointID> merged = TaskFacade.getMergedRecoveryPointsPrimaryKeys(ctx.getId());
		assertEquals(1, merged.size());
		assertEquals(ids.get(0), merged.get(0).getRecoveryPointId());
		assertTrue(MergedRecoveryPointState.isFinished(TaskFacade.getUpdatedMergedRecoveryPoint(merged.get(0)).getState()));
		meta = DiskSafeManager.getInstance().openDiskSafe(pointer.getDiskSafeFile());
		try {
			assertEquals(ids.subList(1, 2), meta.getRecoveryPointIDs());
		} finally {
			DiskSafeManager.getInstance().returnDiskSafe(pointer.getDiskSafeFile(), meta);
		}
	}

	/** While a merge runs, the point it works on is read in the state that the task holds. */
	@Test
	public void aRunningMergeShowsItsPointInTheStateTheTaskHolds() throws Exception {
		MergeRecoveryPointsTaskExecutionContext ctx = new MergeRecoveryPointsTaskExecutionContext();
		ctx.setState(TaskState.RUNNING);
		ctx.addContextData("mergedRecoveryPointInProcess", 7L);
		ctx.addContextData("mergedRecoveryPointStateInProcess", MergedRecoveryPointState.MERGING);
		EntityManagerFacade.persist(ctx);
		MergedRecoveryPoint point = new MergedRecoveryPoint(ctx, 7L);
		point.setState(MergedRecoveryPointState.TODO);
		EntityManagerFacade.persist(point);

		assertEquals(MergedRecoveryPointState.MERGING, TaskFacade.getUpdatedMergedRecoveryPoint(point.getId()).getState());
		// two reads of one point are one point
		assertEquals(1, new HashSet<MergedRecoveryPoint>(Arrays.asList(point, TaskFacade.getMergedRecoveryPoint(point.getId()))).size());
	}

	/**
	 * A task given a context with no signal runs and finishes; an alert that cannot be saved (its
	 * context is not saved yet) is only logged, and logging needs no context.
	 */
	@Test
	public void aTaskWithNoSignalFinishesAndAnAlertThatCannotBeSavedIsOnlyLogged() throws Exception {
		assertNull(BaseTask.info((TaskExecutionContext) null, BaseTask.TASK_FINISHED));
		TaskInstance instance = new TaskInstance();
		instance.setDescription("mail");
		instance.setTaskClass(EmailTask.class);
		EntityManagerFacade.persist(instance);
		EmailTaskExecutionContext ctx = new EmailTaskExecutionContext(instance, null);
		EmailTask task = new EmailTask(ctx);
		task.run();

		assertNull(task.assureAlertError("Alerts.Main.mail", "Errors.Main.mail").getAlert());
		// Persisted only after the alert attempt, so that finish has a stored context to update.
		EntityManagerFacade.persist(ctx);
		task.finish();
		assertEquals(TaskState.ERROR, EntityManagerFacade.find(TaskExecutionContext.class, ctx.getId()).getState());
	}

	/**
	 * A database restore, scheduled with a spec built through its setters, ends where its file
	 * phase stops (the fs stand-in reads no files); the agent's key is kept, and the agent then
	 * answers the file restore that follows.
	 */
	@Test
	public void databaseRestoreEndsInItsFilePhaseThenAFileRestoreRecordsTheRestoredFiles() throws Exception {
		KeyPair keys = StandInAgent.newKeys();
		StandInAgent standIn = new StandInAgent(0, temp.newFile("restore.img"), keys);
		new Thread(standIn).start();
		try {
			Agent agent = new Agent("127.0.0.1", standIn.getPort());
			agent.setDescription("restore agent");
			EntityManagerFacade.persist(agent);
			DiskSafePointer pointer = diskSafe("restore", agent, 0);

			// The graph is linked both ways: each table names its database and each database its
			// instance, and each parent also lists its children.
			MySQLDatabaseInstance instance = new MySQLDatabaseInstance();
			instance.getConfiguration().put("datadir", "/var/lib/mysql");
			Database shop = new MySQLDatabase("shop");
			shop.setDatabaseInstance(instance);
			MySQLDatabaseTable orders = new MySQLDatabaseTable("orders");
			orders.setEngine("MyISAM");
			orders.setDatabase(shop);
			shop.getTables().add(orders);
			instance.getDatabases().add(shop);
			DatabaseRestoreSpec dbSpec = new DatabaseRestoreSpec();
			dbSpec.setDiskSafePointer(pointer);
			// A device mounted at "/" whose membership holds this instance, so the restore has a
			// database to find in the point.
			dbSpec.setRecoveryPointID(recoveryPoint(pointer, "/", instance));
			dbSpec.setDatabaseInstance(instance);
			DatabaseRestoreSpec.DatabaseChildSpec child = new DatabaseRestoreSpec.DatabaseChildSpec();
			child.setDatabase(shop);
			child.setRestoreAllTables(true);
			dbSpec.setDatabases(Collections.singletonList(child));
			TaskFacade.scheduleDatabaseRestore(dbSpec);
			// A null instance id is enough, because this is the only database restore that runs in
			// this class.
			TaskExecutionContext dbCtx = endedRun(DatabaseRestoreTask.class, null);
			assertEquals(TaskState.ERROR, dbCtx.getState());
			assertNotNull(dbCtx.containsAlertWithKey("Alerts.Main.one-or-more-databases-failed-file-restore"));
			assertEquals(((RSAPublicKey) keys.getPublic()).getModulus(), EntityManagerFacade.find(Agent.class, agent.getId()).getModulus());

			File alternate = new File(temp.getRoot(), "alternate");
			FileRestoreSpec spec = new FileRestoreSpec();
			// A second point, this one with no device at all.
			spec.setRecoveryPointID(recoveryPoint(pointer, null, null));
			spec.setUseAlternateLocation(true);
			spec.setAlternateLocation(alternate.getPath());
			// The recovery point's top directory: the mount points of its devices.
			spec.setSourceToDestPaths(Collections.singletonMap(Collections.<String>emptyList(), Arrays.asList("restored")));
			TaskFacade.scheduleRestore(agent, pointer, spec);

			TaskExecutionContext ctx = endedRun(FileRestoreTask.class, null);
			assertEquals(TaskState.FINISHED, ctx.getState());
			assertTrue(new File(alternate, "restored").isDirectory());
			List<Long> restored = TaskFacade.getRestoredFilesPrimaryKeys(ctx, true, false);
			// One restored file is recorded, and its path is the destination name "restored".
			assertEquals(1, restored.size());
			assertEquals("restored", TaskFacade.getRestoredFile(restored.get(0)).getPath());
		} finally {
			standIn.close();
		}
	}

	@Test
	public void browsingARecoveryPointListsItsDevicesMountPointAndIsRefusedBelowIt() throws Exception {
		DiskSafePointer pointer = diskSafe("browse", agent("browse agent"), 0);
		Long id = recoveryPoint(pointer, "C:", null);
		// The top directory lists the device's mount point, so there is one entry named C:.
		List<FileSystemEntry> entries = DiskSafeFacade.getDirectoryEntries(pointer, id, "");
		assertEquals(1, entries.size());
		assertEquals("C:", entries.get(0).getName());
		try {
			// Any path below a mount point needs the device's file system to be read, and that
			// fails with an FsException two causes deep.
			DiskSafeFacade.getDirectoryEntries(pointer, id, "C:\\Users");
			fail("the file system of the device was read");
		} catch (DiskSafeException expected) {
			assertTrue(expected.getCause().getCause() instanceof FsException);
		}
		// A Unix-style mount point is refused the same way.
		Long unix = recoveryPoint(pointer, "/srv/exports", null);
		try {
			DiskSafeFacade.getDirectoryEntries(pointer, unix, "/srv/exports/home");
			fail("the file system of the device was read");
		} catch (DiskSafeException expected) {
			assertTrue(expected.getCause().getCause() instanceof FsException);
		}
	}
}

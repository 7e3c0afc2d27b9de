/*
 * Builds, edits and queries backup tasks by turning caller-supplied policy and restore details
 * into persisted task instances with schedules, then handing schedules to the shared task
 * scheduler. Policy creation and editing both fill a DiskSafeTaskInstance, a
 * DataProtectionPolicySpec stored in the instance data and a single TaskSchedule, merge the
 * instance, then, when the disk safe pointer is open, copy the policy id and name into the disk
 * safe and merge the pointer. The one-off schedulers for file restore, vacuum and database restore
 * persist a NOW schedule before queueing it. The query helpers reattach detached entities by id
 * before filtering, and prefer live state held by a running task over stored rows.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointID;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointState;
import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.DatabaseRestoreSpec;
import com.dalralin.backup.server.task.DatabaseRestoreTask;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointStats;
import com.dalralin.backup.server.task.VacuumTask;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

public class TaskFacade {

	/**
	 * Each constant is a message key passed to TaskException; the annotation carries the default
	 * English text for that key.
	 */
	@I18NMessage("Could not create data protection policy")
	public static final String COULD_NOT_CREATE_DATA_PROTECTION_POLICY = "Errors.Main.could-not-create-data-protection-policy";
	
	@I18NMessage("Could not edit data protection policy")
	public static final String COULD_NOT_EDIT_DATA_PROTECTION_POLICY = "Errors.Main.could-not-edit-data-protection-policy";

	@I18NMessage("Could not disable task")
	public static final String COULD_NOT_DISABLE_TASK = "Errors.Main.could-not-disable-task";
	
	@I18NMessage("Could not enable task")
	public static final String COULD_NOT_ENABLE_TASK = "Errors.Main.could-not-enable-task";
	
	@I18NMessage("Could not schedule restore")
	public static final String COULD_NOT_SCHEDULE_RESTORE = "Errors.Main.could-not-schedule-restore";
	 
	@I18NMessage("Could not schedule vacuum")
	public static final String COULD_NOT_SCHEDULE_VACUUM = "Errors.Main.could-not-schedule-vacuum";
	
	@I18NMessage("Could not schedule database restore")
	public static final String COULD_NOT_SCHEDULE_DATABASE_RESTORE = "Errors.Main.could-not-schedule-database-restore";
	
	@I18NMessage("Could not save details to metadata")
	public static final String COULD_NOT_SAVE_DETAILS_TO_METADATA = "Errors.Main.could-not-save-details-to-metadata";
	
	@I18NMessage("Failed to merge disk safe details")
	public static final String FAILED_TO_MERGE_DISK_SAFE_DETAILS = "Errors.Main.failed-to-merge-disk-safe-details";
	
	public static DPPInfo createDataProtectionPolicy(final DPPInfo dppInfo,
			final User user, final FileBrowserSelectionModel fileAndFolderExcludes, List<FileExclusion> advancedFileAndFolderExcludesList) throws TaskException {
		// Delegates with an empty database instance list, so the stored spec never holds a null
		// list from this path.
		return createDataProtectionPolicy(dppInfo, user, fileAndFolderExcludes, advancedFileAndFolderExcludesList, new ArrayList<DatabaseInstanceSpec>());
	}

	public static DPPInfo createDataProtectionPolicy(final DPPInfo dppInfo,
			final User user, 
			final FileBrowserSelectionModel fileAndFolderExcludes, 
			List<FileExclusion> advancedFileAndFolderExcludesList,
			List<DatabaseInstanceSpec> databaseInstances) throws TaskException {
		// The schedule is created first but only linked to the instance after the spec is built;
		// the instance and schedule point at each other, and merging the instance is expected to
		// save both.
		TaskSchedule newSchedule = new TaskSchedule();
		newSchedule.setCrontabEntry(dppInfo.getCrontabEntry());
		// Only the ids of the agent and pointer in dppInfo are used; the entities are reloaded as
		// references so the new instance links to managed rows rather than the caller's copies.
		Agent agent = EntityManagerFacade.getReference( Agent.class, dppInfo.getAgent().getId() );
		DiskSafePointer diskSafePointer = EntityManagerFacade.getReference( DiskSafePointer.class, dppInfo.getPointer().getId() );
		
		DiskSafeTaskInstance newInstance = new DiskSafeTaskInstance();
		newInstance.setAgent(agent);
		newInstance.setDiskSafePointer(diskSafePointer);
		newInstance.setDescription(dppInfo.getDescription());
		newInstance.setTaskClass(DataProtectionPolicyTask.class);
		newInstance.setName(dppInfo.getName());
		newInstance.getTaskScheduleCollection().add(newSchedule);
		// The instance and its schedule both take the enabled flag from dppInfo, so the two stay
		// in step from creation onward.
		newInstance.setEnabled(dppInfo.getEnabled());
		
		DataProtectionPolicySpec  dataProtectionPolicySpec = new DataProtectionPolicySpec();
		dataProtectionPolicySpec.setRecoveryPointLimit(dppInfo.getRecoveryPointLimit());
		dataProtectionPolicySpec.setForceMD5(dppInfo.getForceMD5());
		dataProtectionPolicySpec.setSkipAllVSSWriters(dppInfo.getSkipAllVSSWriters());
		dataProtectionPolicySpec.setExcludeKnownDiskSafes(dppInfo.getExcludeKnownDiskSafes());
		// Rotation type is fixed to count based whatever dppInfo holds; only the limit comes from
		// the caller.
		dataProtectionPolicySpec.setRecoveryPointRotationType(DataProtectionPolicySpec.RecoveryPointRotationType.COUNT_BASED);
		dataProtectionPolicySpec.setLastEdited( new Date() );
		dataProtectionPolicySpec.setLastEditedBy(user);
		dataProtectionPolicySpec.setDatabaseInstances(databaseInstances);
		// A null selection model or exclusion list is replaced by an empty one, so the stored spec
		// always has both fields set.
		if( fileAndFolderExcludes != null ) {
			dataProtectionPolicySpec.setFileAndFolderExcludes( fileAndFolderExcludes );
		}else {
			dataProtectionPolicySpec.setFileAndFolderExcludes( new FileBrowserSelectionModel() );
		}
		
		if( advancedFileAndFolderExcludesList != null ) {
			dataProtectionPolicySpec.setAdvancedExcludes( advancedFileAndFolderExcludesList );
		}else {
			dataProtectionPolicySpec.setAdvancedExcludes( new ArrayList<FileExclusion>() );
		}
		// The spec is stored in the instance's data under the key "dataProtectionPolicySpec";
		// editing writes under the same key.
		TaskInstanceData dataItem = new TaskInstanceData(newInstance, "dataProtectionPolicySpec", dataProtectionPolicySpec );
		newInstance.getData().put("dataProtectionPolicySpec",dataItem);
		
		
		newSchedule.setDescription("Data Protection Policy Schedule for " + newInstance.getName() );
		newSchedule.setName("Policy Schedule for " + newInstance.getName() );
		// Every policy schedule gets the same fixed priority; the scheduled one-off tasks below
		// set none.
		newSchedule.setPriority(10);
		newSchedule.setTaskInstance(newInstance);
		newSchedule.setFrequencyType(dppInfo.getFrequencyType());
		newSchedule.setEnabled(dppInfo.getEnabled());
		// For an enabled policy that does not run NOW, getNextExecutionTime is called and its
		// result dropped; in every other case the next execution time is cleared, so a disabled or
		// run-now schedule carries no pending time.
		if( dppInfo.getEnabled() && dppInfo.getFrequencyType() != FrequencyType.NOW  ) {
			newSchedule.getNextExecutionTime();
		}else {
			newSchedule.setNextExecutionTime(null);
		}
		
		try {
			// The merge result is not kept; the rest of the method reads id and name from the
			// local newInstance object.
			EntityManagerFacade.merge(newInstance);
		}catch(PersistenceException e) {
			throw new TaskException(e,TaskFacade.COULD_NOT_CREATE_DATA_PROTECTION_POLICY);
		}
		// The disk safe update runs only after the policy has been merged, so a TaskException
		// raised here leaves the new policy already stored.
		if( diskSafePointer.isOpen() ) {
			try {
				// Writes the policy's id and name into the disk safe through DiskSafeFacade, then
				// merges the pointer so the change is saved; a DiskSafeException and a
				// PersistenceException map to different message keys.
				DiskSafeFacade.setLastAssociatedPolicyInfo( diskSafePointer, newInstance.getId(), newInstance.getName() );
				EntityManagerFacade.merge(diskSafePointer);
			} catch (DiskSafeException e) {
				throw new TaskException(e, COULD_NOT_SAVE_DETAILS_TO_METADATA);
			}catch (PersistenceException e1) {
				throw new TaskException(e1, FAILED_TO_MERGE_DISK_SAFE_DETAILS);
			}
			
		}		
		return new DPPInfo(newInstance);
	}

	public static DPPInfo editDataProtectionPolicy(final DPPInfo dppInfo, final User user, FileBrowserSelectionModel fileAndFolderExcludes,
			List<FileExclusion> advancedFileAndFolderExcludesList) throws TaskException {
		// Same as creation's short form: the database instance list defaults to an empty list.
		return editDataProtectionPolicy( dppInfo, user, fileAndFolderExcludes, advancedFileAndFolderExcludesList, new ArrayList<DatabaseInstanceSpec>() );
	}
	
	public static DPPInfo editDataProtectionPolicy(final DPPInfo dppInfo, final User user, FileBrowserSelectionModel fileAndFolderExcludes,
			List<FileExclusion> advancedFileAndFolderExcludesList, List<DatabaseInstanceSpec> databaseInstances) throws TaskException {
		// The instance is loaded by the task instance id in dppInfo, while the pointer is loaded
		// with find, so its open state and fields can be read below.
		DiskSafeTaskInstance instance = EntityManagerFacade.getReference( DiskSafeTaskInstance.class, dppInfo.getTaskInstanceID() );
		DiskSafePointer pointer = EntityManagerFacade.find(DiskSafePointer.class, dppInfo.getPointer().getId());
		// Takes the first schedule from a copy of the instance's schedule collection; an instance
		// with no schedules makes get(0) throw IndexOutOfBoundsException.
		TaskSchedule schedule = new ArrayList<TaskSchedule>( instance.getTaskScheduleCollection() ).get(0);
		
		// Unlike creation, the agent object from dppInfo is set directly rather than reloaded by
		// id.
		instance.setAgent(dppInfo.getAgent());
		instance.setDiskSafePointer(pointer);
		instance.setDescription(dppInfo.getDescription());
		instance.setTaskClass(DataProtectionPolicyTask.class);
		instance.setName(dppInfo.getName());
		instance.getTaskScheduleCollection().add(schedule);
		instance.setEnabled(dppInfo.getEnabled());
		
		// A fresh spec replaces the stored one, so every setting is rebuilt from dppInfo and the
		// arguments; the excludes and database lists are set as given, with no null defaults as in
		// creation.
		DataProtectionPolicySpec  dataProtectionPolicySpec = new DataProtectionPolicySpec();
		dataProtectionPolicySpec.setRecoveryPointLimit(dppInfo.getRecoveryPointLimit());
		dataProtectionPolicySpec.setForceMD5(dppInfo.getForceMD5());
		dataProtectionPolicySpec.setSkipAllVSSWriters(dppInfo.getSkipAllVSSWriters());
		dataProtectionPolicySpec.setExcludeKnownDiskSafes(dppInfo.getExcludeKnownDiskSafes());
		dataProtectionPolicySpec.setRecoveryPointRotationType(DataProtectionPolicySpec.RecoveryPointRotationType.COUNT_BASED);
		dataProtectionPolicySpec.setLastEdited( new Date() );
		dataProtectionPolicySpec.setLastEditedBy(user);
		dataProtectionPolicySpec.setFileAndFolderExcludes( fileAndFolderExcludes );
		dataProtectionPolicySpec.setAdvancedExcludes( advancedFileAndFolderExcludesList );
		dataProtectionPolicySpec.setDatabaseInstances( databaseInstances );
		TaskInstanceData dataItem = new TaskInstanceData(instance, "dataProtectionPolicySpec", dataProtectionPolicySpec );
		instance.getData().put("dataProtectionPolicySpec",dataItem);
		
		// The schedule's name and description are rebuilt from the instance name, so renaming a
		// policy renames its schedule too.
		schedule.setDescription("Data Protection Policy Schedule for " + instance.getName() );
		schedule.setName("Policy Schedule for " + instance.getName() );
		schedule.setPriority(10);
		schedule.setTaskInstance(instance);
		schedule.setFrequencyType(dppInfo.getFrequencyType());
		schedule.setEnabled(dppInfo.getEnabled());
		// The crontab entry is copied from dppInfo here, so an edit can change when the policy
		// runs.
		schedule.setCrontabEntry(dppInfo.getCrontabEntry());
		// Same rule as creation: only an enabled, non-NOW schedule keeps a next execution time;
		// otherwise it is set to null.
		if( dppInfo.getEnabled() && dppInfo.getFrequencyType() != FrequencyType.NOW  ) {
			schedule.getNextExecutionTime();
		}else {
			schedule.setNextExecutionTime(null);
		}
		
		// The schedule collection is replaced by a new list holding only the edited schedule, so
		// after the merge the instance has exactly one schedule, whatever it held before.
		List<TaskSchedule> schedules = new ArrayList<TaskSchedule>();
		schedules.add(schedule);
		instance.setTaskScheduleCollection(schedules);
		try {
			EntityManagerFacade.merge(instance);
		}catch(PersistenceException e) {
			throw new TaskException(e,TaskFacade.COULD_NOT_EDIT_DATA_PROTECTION_POLICY);
		}
		// The open-pointer metadata update mirrors creation and likewise runs after the instance
		// has already been merged.
		if( pointer.isOpen() ) {
			try {
				DiskSafeFacade.setLastAssociatedPolicyInfo( pointer, instance.getId(), instance.getName() );
				EntityManagerFacade.merge(pointer);
			} catch (DiskSafeException e) {
				throw new TaskException(e, COULD_NOT_SAVE_DETAILS_TO_METADATA);
			}catch (PersistenceException e1) {
				throw new TaskException(e1, FAILED_TO_MERGE_DISK_SAFE_DETAILS);
			}
			
		}
		return new DPPInfo(instance);
	}
	
	public static List<MergedRecoveryPointID> getMergedRecoveryPointsPrimaryKeys(final UUID taskExecutionContextID){
		// A null state list means no state filter, so primary keys are returned for every merged
		// recovery point of the context.
		return getMergedRecoveryPointsPrimaryKeys(taskExecutionContextID,null);
	}
	
	@SuppressWarnings("unchecked")
	public static List<MergedRecoveryPointID> getMergedRecoveryPointsPrimaryKeys(final UUID taskExecutionContextId, List<MergedRecoveryPointState> states ){
		// The context is reloaded by id and used as the value matched against
		// id.taskExecutionContext, part of the merged recovery point's composite key.
		TaskExecutionContext tec = EntityManagerFacade.getReference(TaskExecutionContext.class, taskExecutionContextId);
		List<QueryParameter> queryParameters = new ArrayList<QueryParameter>();
		queryParameters.add( new QueryParameter("id.taskExecutionContext","id",tec,QueryComparisonOperator.EQUAL)  );
		if( states != null ) {
			// Adds an IN filter on state only when a list is given; the filters are joined with
			// AND and results come back in ascending createdOnTimestamp order.
			queryParameters.add( new QueryParameter<List<MergedRecoveryPointState>>("state","state",states,QueryComparisonOperator.IN) );
		}
		return (List<MergedRecoveryPointID>) EntityManagerFacade.getPrimaryKeys(MergedRecoveryPoint.class, QueryLogicalOperator.AND, queryParameters, QueryOrderByType.ASCENDING, "createdOnTimestamp");
		
	}
	
	public static MergedRecoveryPoint getMergedRecoveryPoint(final MergedRecoveryPointID mergedRecoveryPointPK) {
		// A null key returns null instead of a lookup.
		if( mergedRecoveryPointPK == null ) {
			return null;
		}
		return EntityManagerFacade.getReference(MergedRecoveryPoint.class, mergedRecoveryPointPK);
	}
	
	/**
	 * Returns the stored merged recovery point unless it is unfinished and the running task's
	 * context holds live data for that same point, in which case the in-process copy with updated
	 * stats and state is returned.
	 */
	public static MergedRecoveryPoint getUpdatedMergedRecoveryPoint( final MergedRecoveryPointID mergedRecoveryPointID ) {
		if( mergedRecoveryPointID == null ) {
			return null;
		}
		MergedRecoveryPoint inProcessMergedRecoveryPoint = null;
		MergedRecoveryPoint mergedRecoveryPoint = EntityManagerFacade.getReference(MergedRecoveryPoint.class, mergedRecoveryPointID);
		if( mergedRecoveryPoint == null ) {
			return null;
		}
		// Finished points are returned as stored; only unfinished ones are checked against the
		// task's live context.
		if(!MergedRecoveryPointState.isFinished(mergedRecoveryPoint.getState()) ) {
			// getUpdatedTaskExecutionContext returns the running task's own context when one
			// exists, so the context data read below can be newer than the database.
			TaskExecutionContext tec = TaskFacade.getUpdatedTaskExecutionContext( mergedRecoveryPoint.getId().getTaskExecutionContext() );
			Serializable data = tec.getContextData( "mergedRecoveryPointInProcess" );
			// The in-process point is known only by its Long sequence part; pairing it with the
			// context rebuilds the full composite id, and any other value type skips the live
			// lookup.
			if( data instanceof Long ) {
				MergedRecoveryPointID inProcessMergedRecoveryPointID = new MergedRecoveryPointID(tec, (Long) data);
				inProcessMergedRecoveryPoint = EntityManagerFacade.getReference(MergedRecoveryPoint.class, inProcessMergedRecoveryPointID);
				Serializable inProcessStats = tec.getContextData( "mergedRecoveryPointStatsInProcess" );
				// Stats and state from the context are applied only when they have the expected
				// types, so a missing or odd entry leaves the loaded values in place.
				if( inProcessStats instanceof MergeRecoveryPointStats ) {
					inProcessMergedRecoveryPoint.setStats(inProcessStats);
				}
				Serializable inProcessState = tec.getContextData( "mergedRecoveryPointStateInProcess" );
				if( inProcessState instanceof MergedRecoveryPointState ) {
					inProcessMergedRecoveryPoint.setState((MergedRecoveryPointState) inProcessState);
				}
			}
			// The live copy is returned only when it is the requested point, the stored point is
			// still unfinished, and the task is running; otherwise the stored point is returned.
			// For example, a request for point 5 while the context reports point 6 in process
			// returns the stored point 5.
			if( inProcessMergedRecoveryPoint != null  && inProcessMergedRecoveryPoint.equals(mergedRecoveryPoint) ) {
				if(! MergedRecoveryPointState.isFinished( mergedRecoveryPoint.getState() ) ) {
					if( tec.isRunning() ) {
						return inProcessMergedRecoveryPoint;
					}	
				}
			}
		}
		return mergedRecoveryPoint;
	}

	@SuppressWarnings("unchecked")
	public static List<Long> getRestoredFilesPrimaryKeys( TaskExecutionContext tec, boolean successfulFilesOnly, boolean failedFilesOnly ) {
		// With both flags false no file can match, so an empty list is returned without a query.
		if( successfulFilesOnly == false && failedFilesOnly == false ) {
			return new ArrayList<Long>();
		}
		// The caller's context is swapped for a reference loaded by its id before it is used as a
		// query value.
		tec = EntityManagerFacade.getReference(TaskExecutionContext.class, tec.getId());
		List<QueryParameter> queryParameters = new ArrayList<QueryParameter>();
		queryParameters.add( new QueryParameter("taskExecutionContext","taskExecutionContext", tec, QueryComparisonOperator.EQUAL) );
		// Both flags true adds no success filter, so successful and failed files are both
		// returned. One flag true filters on successful equal to !failedFilesOnly:
		// successfulFilesOnly true and failedFilesOnly false gives successful = true;
		// failedFilesOnly true alone gives successful = false.
		if( successfulFilesOnly && failedFilesOnly ) {
			
		}else {
			//exclusive OR
			queryParameters.add( new QueryParameter("successful","successful",failedFilesOnly == false, QueryComparisonOperator.EQUAL) );
		}
		return (List<Long>) EntityManagerFacade.getPrimaryKeys(RestoredFile.class, QueryLogicalOperator.AND, queryParameters);
	}
	
	public static RestoredFile getRestoredFile( final Long primaryKey ) {
		return EntityManagerFacade.getReference(RestoredFile.class, primaryKey);
	}
	
	@Deprecated
	public static List<RestoredFile> getRestoredFiles( final TaskExecutionContext tec ) {
		// Loads every restored file for the context, then reverses the query's result order in
		// place before returning it.
		TaskExecutionContext realTEC = EntityManagerFacade.getReference(TaskExecutionContext.class, tec.getId());
		QueryParameter param = new QueryParameter("taskExecutionContext","taskExecutionContext",realTEC,QueryComparisonOperator.EQUAL);
		List<RestoredFile> files = EntityManagerFacade.findByQueryParameter(RestoredFile.class, param );
		Collections.reverse( files );
		return files;
	}
	
	@Deprecated
	public static List<RestoredFile> getRestoredFiles( final TaskExecutionContext tec, final int offset, final int limit ) {
		TaskExecutionContext realTEC = EntityManagerFacade.getReference(TaskExecutionContext.class, tec.getId());
		QueryParameter param = new QueryParameter("taskExecutionContext","taskExecutionContext",realTEC,QueryComparisonOperator.EQUAL);
		// Paged form: offset and limit go straight to the query, with no success filter and no
		// reversal.
		return EntityManagerFacade.findByQueryParameter(RestoredFile.class, param,offset,limit);
	}
	
	@Deprecated
	public static List<RestoredFile> getRestoredFiles( TaskExecutionContext tec, final int offset, final int limit, boolean successfulFilesOnly, boolean failedFilesOnly ) {
		// Same flag rules as getRestoredFilesPrimaryKeys, returning one page of entities instead
		// of keys.
		if( successfulFilesOnly == false && failedFilesOnly == false ) {
			return new ArrayList<RestoredFile>();
		}
		tec = EntityManagerFacade.getReference(TaskExecutionContext.class, tec.getId());
		List<QueryParameter> queryParameters = new ArrayList<QueryParameter>();
		queryParameters.add( new QueryParameter("taskExecutionContext","taskExecutionContext", tec,QueryComparisonOperator.EQUAL) );
		if( successfulFilesOnly && failedFilesOnly ) {
			
		}else {
			//exclusive OR
			queryParameters.add( new QueryParameter("successful","successful",failedFilesOnly == false, QueryComparisonOperator.EQUAL) );
		}
		return EntityManagerFacade.findByQueryParameters(RestoredFile.class, QueryLogicalOperator.AND, queryParameters,offset,limit);
	}
	
	@Deprecated
	public static long getRestoredFilesCount( final TaskExecutionContext tec, boolean successfulFilesOnly, boolean failedFilesOnly  ) {
		// Counts with the same flag rules; both false gives 0 without a query.
		if( successfulFilesOnly == false && failedFilesOnly == false ) {
			return 0l;
		}
		// The count is built as a query string with named parameters; the success clause is
		// appended only when exactly one flag is set.
		StringBuilder builder = new StringBuilder("SELECT COUNT(*) FROM RestoredFile AS x WHERE x.taskExecutionContext = :taskExecutionContext");
		Map<String,Object> params = new HashMap<String,Object>();

		// The context is bound as given, without the reload by id that the other restored-file
		// queries do.
		params.put("taskExecutionContext", tec);
		if( successfulFilesOnly && failedFilesOnly ) {
			
		}else {
			builder.append( " AND successful = :successful" );
			params.put("successful", failedFilesOnly == false);
			
		}
		// The single COUNT result is cast to Long and unboxed to the long return value.
		return (Long) EntityManagerFacade.getSingleResultForQuery(builder.toString(), params);
	}
	
	public static void launchTask(String taskScheduleIDStr){
		// Parses the id with the project's own UUID class, then follows the UUID and TaskSchedule
		// overloads down to the scheduler.
		UUID taskScheduleID = UUID.fromString( taskScheduleIDStr );
		launchTask(taskScheduleID);
	}
	
	public static void launchTask(final UUID taskScheduleID) {
		TaskSchedule schedule = EntityManagerFacade.getReference(TaskSchedule.class, taskScheduleID);
		launchTask(schedule);
	}

	/**
	 * Queues the schedule on the scheduler held by the TaskSchedulerWrapper singleton; nothing is
	 * persisted here.
	 */
	public static void launchTask(final TaskSchedule schedule) {		
		TaskSchedulerWrapper.getInstance().getTaskScheduler().queueTask(schedule);
	}
	
	/**
	 * Disables both the schedule and its task instance, then merges the schedule and returns the
	 * merged copy; saving the instance change depends on that merge.
	 */
	public static TaskSchedule disableTask( TaskSchedule schedule ) throws TaskException {
		TaskSchedule mutableSchedule = EntityManagerFacade.getReference(TaskSchedule.class, schedule.getId());
		mutableSchedule.setEnabled(false);
		mutableSchedule.getTaskInstance().setEnabled(false);
		try {
			return EntityManagerFacade.merge(mutableSchedule);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_DISABLE_TASK );
		}
	}

	public static TaskSchedule enableTask( TaskSchedule schedule ) throws TaskException {
		TaskSchedule mutableSchedule = EntityManagerFacade.getReference(TaskSchedule.class, schedule.getId());
		mutableSchedule.setEnabled(true);
		mutableSchedule.getTaskInstance().setEnabled(true);
		// Re-enabling follows the creation rule: a NOW schedule has its next execution time
		// cleared, any other calls getNextExecutionTime.
		if( mutableSchedule.getFrequencyType() != FrequencyType.NOW  ) {
			mutableSchedule.getNextExecutionTime();
		}else {
			mutableSchedule.setNextExecutionTime(null);
		}
		try {
			return EntityManagerFacade.merge(mutableSchedule);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_ENABLE_TASK );
		}
	}
	
	/**
	 * Builds a one-off file restore task for the agent and disk safe, stores the restore spec
	 * under "fileRestoreSpec", persists it, then queues it to run.
	 */
	public static void scheduleRestore( final Agent originalAgent, final DiskSafePointer pointer, final FileRestoreSpec spec ) throws TaskException {
		Agent agent = EntityManagerFacade.getReference(Agent.class, originalAgent.getId());
		DiskSafePointer realPointer = EntityManagerFacade.getReference(DiskSafePointer.class, pointer.getId());
		
		DiskSafeTaskInstance instance = new DiskSafeTaskInstance();
		instance.setDiskSafePointer(realPointer);
		instance.setAgent(agent);
		instance.setEnabled(true);
		instance.setTaskClass( FileRestoreTask.class );
		
		TaskInstanceData dataItem = new TaskInstanceData(instance, "fileRestoreSpec", spec );
		instance.getData().put("fileRestoreSpec",dataItem);
		
		TaskSchedule schedule = new TaskSchedule();
		schedule.setFrequencyType(FrequencyType.NOW);
		schedule.setTaskInstance(instance);
		try {
			// A ParseException from the NOW crontab string is swallowed, which would leave the
			// schedule without a crontab entry.
			schedule.setCrontabEntry( new CrontabEntry( FrequencyType.getNOWCrontabString() ) );
		} catch (ParseException e) {
			// hope not						
		}
		instance.getTaskScheduleCollection().add(schedule);
				
		try {
			// The instance is merged before queueing, so a persistence failure throws
			// TaskException and nothing is queued.
			EntityManagerFacade.merge(instance);
			
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_SCHEDULE_RESTORE );
		}
		// The local schedule object is queued, not an object returned by the merge.
		TaskSchedulerWrapper.getInstance().getTaskScheduler().queueTask(schedule);
	}
	
	public static void scheduleVacuum( final DiskSafePointer originalPointer ) throws TaskException {
		// The agent stays null when the pointer has none, so a vacuum can be scheduled for a disk
		// safe with no agent.
		Agent agent = null;
		if( originalPointer.getAgent() != null ) {
			agent = EntityManagerFacade.getReference(Agent.class, originalPointer.getAgent().getId());
		}
		DiskSafePointer pointer = EntityManagerFacade.getReference(DiskSafePointer.class, originalPointer.getId());
		
		// Vacuum tasks store no spec in the instance data; the disk safe pointer is their only
		// input.
		DiskSafeTaskInstance instance = new DiskSafeTaskInstance();
		instance.setAgent(agent);
		instance.setDiskSafePointer(pointer);
		instance.setEnabled(true);
		instance.setTaskClass( VacuumTask.class );
	
		TaskSchedule schedule = new TaskSchedule();
		schedule.setFrequencyType(FrequencyType.NOW);
		schedule.setTaskInstance(instance);
		try {
			schedule.setCrontabEntry( new CrontabEntry( FrequencyType.getNOWCrontabString() ) );
		} catch (ParseException e) {
			// hope not						
		}
		instance.getTaskScheduleCollection().add(schedule);
				
		try {
			EntityManagerFacade.merge(instance);
			
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_SCHEDULE_VACUUM );
		}
		TaskSchedulerWrapper.getInstance().getTaskScheduler().queueTask(schedule);
	}
	
	public static void scheduleDatabaseRestore( final DatabaseRestoreSpec spec ) throws TaskException {
		// The pointer and agent are loaded with find from the ids in the spec; the pointer must
		// have an agent, or getAgent().getId() throws a NullPointerException.
		DiskSafePointer pointer = EntityManagerFacade.find(DiskSafePointer.class, spec.getDiskSafePointer().getId());
		Agent agent = EntityManagerFacade.find(Agent.class, pointer.getAgent().getId());
		DiskSafeTaskInstance instance = new DiskSafeTaskInstance();
		instance.setDiskSafePointer(pointer);
		instance.setAgent(agent);
		instance.setEnabled(true);
		instance.setTaskClass( DatabaseRestoreTask.class );
		
		// The spec is stored under "databaseRestoreSpec" and the task follows the same
		// persist-then-queue order as the other one-off tasks.
		TaskInstanceData dataItem = new TaskInstanceData(instance, "databaseRestoreSpec", spec );
		instance.getData().put("databaseRestoreSpec",dataItem);
		
		
		TaskSchedule schedule = new TaskSchedule();
		schedule.setFrequencyType(FrequencyType.NOW);
		schedule.setTaskInstance(instance);
		try {
			schedule.setCrontabEntry( new CrontabEntry( FrequencyType.getNOWCrontabString() ) );
		} catch (ParseException e) {
			// hope not						
		}
		instance.getTaskScheduleCollection().add(schedule);
		try {
			EntityManagerFacade.merge(instance);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_SCHEDULE_DATABASE_RESTORE );
		}
		TaskSchedulerWrapper.getInstance().getTaskScheduler().queueTask(schedule);
	}
	
	public static boolean isTaskRunning( final TaskInstance instance ) {
		// Asks the scheduler whether it holds this task instance; nothing is read from the
		// database.
		return TaskSchedulerWrapper.getInstance().getTaskScheduler().contains(instance);
	}
	
	public static Task getTask( final TaskInstance instance ) {
		return TaskSchedulerWrapper.getInstance().getTaskScheduler().getTask(instance);
	}
	
	public static Task getTask( final TaskExecutionContext tec ) {
		return TaskSchedulerWrapper.getInstance().getTaskScheduler().getTask(tec);
	}
	
	/**
	 * Returns null for null input; otherwise the running task's in-memory context when the
	 * scheduler has one, or else a fresh database copy found by the context's runtime class and
	 * id.
	 */
	public static TaskExecutionContext getUpdatedTaskExecutionContext( final TaskExecutionContext tec ) {
		if( tec == null ) {
			return null;
		}
		Task task = getTask(tec);
		TaskExecutionContext updatedTec;
		if( task != null ) {
			updatedTec = task.getTaskExecutionContext();
		}else {
			updatedTec = EntityManagerFacade.find(tec.getClass(), tec.getId());
		}
		return updatedTec;
	}
	
	public static List<TaskInstance> getAllPolicies(){
		// Policies are the task instances whose taskClass equals DataProtectionPolicyTask, the
		// class set by both policy create and edit.
		return EntityManagerFacade.findByQueryParameter(TaskInstance.class, new QueryParameter("taskClass","taskClass",DataProtectionPolicyTask.class,QueryComparisonOperator.EQUAL) );
	}

	
	
}

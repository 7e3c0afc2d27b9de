package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.MergeTaskExecutionContext;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointID;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointState;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.MergeRecoveryPointWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public abstract class BaseMergeTask extends BaseDiskSafeTask {
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory.getLogger(BaseMergeTask.class.getName());

    @I18NMessage("Errors encountered while merging recovery point(s)")
    public static final String ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS = "Alerts.Main.errors-encountered-while-merging-recovery-point";
    @I18NMessage("Could not merge recovery points")
    public static final String COULD_NOT_MERGE_RECOVERY_POINTS = "Errors.Main.could-not-merge-recovery-points";
    @I18NMessage("Merging recovery point {0} created on {1}")
    public static final String MERGING_RECOVERY_POINT = "Messages.Main.merging-recovery-point";
    @I18NMessage("Not all recovery points were merged successfully")
    public static final String NOT_ALL_RECOVERY_POINTS_WERE_MERGED_SUCCESSFULLY = "Errors.Main.not-all-recovery-points-were-merged-successfully";
    @I18NMessage("Successfully merged recovery point {0}")
    public static final String SUCCESSFULLY_MERGED_RECOVERY_POINT = "Messages.Main.successfully-merged-recovery-point";
	@I18NMessage ( "Failed to merge recovery point {0}" )
	public static final String FAILED_TO_MERGE_RECOVERY_POINT = "Errors.Main.error-failed-to-merge-recovery-point";
	@I18NMessage ( "Error getting statistics for recovery point {0}" )
	public static final String FAILED_TO_GET_STATS_FOR_RECOVERY_POINT = "Errors.Main.efailed-to-get-stats-for-recovery-point";
	@I18NMessage ( "Failed to save MergedRecoveryPoint for recovery point {0}" )
	public static final String FAILED_TO_SAVE_MERGED_RECOVERY_POINT = "Errors.Main.error-failed-to-save-merged-recovery-point";
	
	public BaseMergeTask( TaskExecutionContext context ){
		super(context);
	}

    /**
     * Builds one record per id before any merging starts, so the context lists every point the run
     * will handle. A metadata or persistence failure on any id ends the loop, and later ids get no
     * record.
     */
    private void createMergedRecoveryPoints(
    	List<Long> mergedRecoveryPoints
    ) throws InterruptedException, MetaDataException, PersistenceException {
	    for ( Long mergedRecoveryPointId : mergedRecoveryPoints ) {
		    // Checked once per point, so a stop request takes effect between points rather than
		    // partway through one.
		    checkInterrupt();
	        RecoveryPoint recoveryPoint = dsmd.getRecoveryPoint( mergedRecoveryPointId );		  
		    MergeRecoveryPointStats mergeStats = new MergeRecoveryPointStats(getTaskExecutionContext().getId(), recoveryPoint );		    
	        mergeStats.addDevices( dsmd, recoveryPoint );
	        MergedRecoveryPoint rec = new MergedRecoveryPoint( getTaskExecutionContext(), recoveryPoint.getId(), recoveryPoint.getCreatedOnTimestamp()  );
	        rec.setStats( mergeStats );
	        rec.setState( MergedRecoveryPointState.TODO );
	        
	        ((MergeTaskExecutionContext)getTaskExecutionContext()).addMergedRecoveryPoint( rec );
	        EntityManagerFacade.persist( rec );
        }	    	    
    }


    /**
     * Only InterruptedException escapes. Every other error raises an alert and returns or breaks,
     * so callers cannot tell a partial merge from a full one except through alerts and saved
     * state.
     */
    protected void doMerge( List<Long> recoveryPointIdsToMerge ) throws InterruptedException {
	    try {
	        createMergedRecoveryPoints(recoveryPointIdsToMerge);
	    } catch (MetaDataException ex) {
		    assureAlertErrorWithException( ex, ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS, COULD_NOT_MERGE_RECOVERY_POINTS );
		    return;
	    } catch (PersistenceException ex) {
		    assureAlertErrorWithException( ex, ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS, COULD_NOT_MERGE_RECOVERY_POINTS );
		    return;
	    }
	    // Saved after all records exist and before the first worker runs.
	    saveTaskExecutionContext();

	    for ( Long recoveryPointIdToMerge : recoveryPointIdsToMerge ) {
            checkInterrupt();
            // Looks each record up again by its key (the execution context plus the id) instead of
            // reusing the objects from the first phase.
            MergedRecoveryPoint mergedRecoveryPoint = EntityManagerFacade.find( MergedRecoveryPoint.class, new MergedRecoveryPointID(getTaskExecutionContext(), recoveryPointIdToMerge));
            // A missing record, state or stats ends the whole merge at this id, so later ids stay
            // unmerged.
            if ( mergedRecoveryPoint == null ) {
                assureAlertError( ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS, FAILED_TO_GET_STATS_FOR_RECOVERY_POINT, recoveryPointIdToMerge );
                return;
            }
            if ( mergedRecoveryPoint.getState() == null ) {
                assureAlertError( ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS, "Errors.Main.merge-state-is-null" );
                return;
            }
            if ( mergedRecoveryPoint.getStats() == null ) {
                assureAlertError( ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS, "Errors.Main.merge-stats-is-null" );
                return;
            }
            setRunningStatus( MERGING_RECOVERY_POINT, recoveryPointIdToMerge, mergedRecoveryPoint.getCreatedOnTimestamp() );
		    info(MERGING_RECOVERY_POINT, recoveryPointIdToMerge, mergedRecoveryPoint.getCreatedOnTimestamp() );
            // The id, stats and state are stored and saved before the worker starts, so the
            // persisted context names the point in process if the run stops mid-merge.
            ctx.addContextData( MergeTaskExecutionContext.RECOVERY_POINT_IN_PROCESS, recoveryPointIdToMerge );
            ctx.addContextData( MergeTaskExecutionContext.RECOVERY_POINT_STATS_IN_PROCESS, mergedRecoveryPoint.getStats() );
            ctx.addContextData( MergeTaskExecutionContext.RECOVERY_POINT_STATE_IN_PROCESS, mergedRecoveryPoint.getState() );
            saveTaskExecutionContext();
            MergeRecoveryPointWorker worker = new MergeRecoveryPointWorker( ctx, dsmd, mergedRecoveryPoint );
	        try {
		        worker.run();
                info(SUCCESSFULLY_MERGED_RECOVERY_POINT, recoveryPointIdToMerge);
	        } catch (WorkerException ex) {
		        assureAlertErrorWithException( ex, NOT_ALL_RECOVERY_POINTS_WERE_MERGED_SUCCESSFULLY, FAILED_TO_MERGE_RECOVERY_POINT, recoveryPointIdToMerge );
		        // The first failed point stops the loop, but the finally block still saves that
		        // point's record before leaving.
		        break;
	        } finally {
		        // Runs whenever the try block exits, whether the worker succeeded, failed or threw
		        // something else. A failed save is only logged, so it does not replace the
		        // worker's outcome.
		        try {
			        EntityManagerFacade.merge( mergedRecoveryPoint );
		        } catch (PersistenceException ex) {
			        logger.error( ex,  FAILED_TO_SAVE_MERGED_RECOVERY_POINT, recoveryPointIdToMerge );
		        }
                ((MergeTaskExecutionContext)ctx).addMergedRecoveryPoint( mergedRecoveryPoint );
                saveTaskExecutionContext();
	        }
        }
    }
}

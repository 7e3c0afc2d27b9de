/*
 * Persists a policy task's execution context and, as a MergeTaskExecutionContext, keeps a lazily
 * loaded, cascaded list of merged recovery points. Constructors defer to TaskExecutionContext, all
 * three list methods work on the one field, and addMergedRecoveryPoint inserts or replaces by
 * MergedRecoveryPoint.equals, which compares ids.
 */
package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

@Entity
public class PolicyTaskExecutionContext 
	extends TaskExecutionContext 
	implements MergeTaskExecutionContext
{
	public final static String DPP_SPEC_KEY = "dataProtectionPolicySpec";
	public final static String DPP_STATS_KEY = "dataProtectionPolicyStats";
	/**
	 * These three values match the key constants of the same names in
	 * MergeRecoveryPointsTaskExecutionContext.
	 */
	public final static String ENCRYPTION_TYPE_KEY = "encryptionType";
	public final static String COMPRESSION_TYPE_KEY = "compressionType";
	public final static String COMPRESSION_LEVEL_KEY = "compressionLevel";
	public final static String DEVICE_LIST_KEY = "deviceList";
	public final static String CURRENT_DEVICE_KEY = "currentDevice";
	public final static String CURRENT_DEVICE_START_TIME_KEY = "currentDeviceStartTime";
	
	/**
	 * Standard java serial version.
	 */
	static final long serialVersionUID = 1L;
	
	/**
	 * The merged recovery points.
	 */
    @OneToMany(fetch= FetchType.LAZY, cascade={CascadeType.ALL})
	protected List<MergedRecoveryPoint> mergedRecoveryPoints =
			new ArrayList<MergedRecoveryPoint>();

	public PolicyTaskExecutionContext()
	{
		super();
	}

	public PolicyTaskExecutionContext(TaskInstance sourceTaskInstance, TaskSchedule taskSchedule)
	{
		super(sourceTaskInstance, taskSchedule);
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.om.entity.MergeTaskExecutionContext#getMergedRecoveryPoints()
	 */
	public List<MergedRecoveryPoint> getMergedRecoveryPoints() {
		return mergedRecoveryPoints;
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.om.entity.MergeTaskExecutionContext#setMergedRecoveryPoints(java.util.List)
	 */
	public void setMergedRecoveryPoints(
			List<MergedRecoveryPoint> mergedRecoveryPoints) {
		// Stores the caller's list itself, so later adds go into it; a null list makes the next
		// addMergedRecoveryPoint throw NullPointerException.
		this.mergedRecoveryPoints = mergedRecoveryPoints;
	}
	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.om.entity.MergeTaskExecutionContext#addMergedRecoveryPoint(com.dalralin.backup.server.om.entity.MergedRecoveryPoint)
	 */
	public void addMergedRecoveryPoint(MergedRecoveryPoint mergedRecoveryPoint) {
		// indexOf matches by id, so with list [A, B] a new B2 sharing B's id gives index 1 and
		// overwrites B, keeping size 2; an unmatched point gives -1 and is appended.
		int indexOf=mergedRecoveryPoints.indexOf(mergedRecoveryPoint);
		if(indexOf==-1) {
			mergedRecoveryPoints.add(mergedRecoveryPoint);
		}
		if(indexOf!=-1) {
			mergedRecoveryPoints.set(indexOf, mergedRecoveryPoint);
		}
	}
}

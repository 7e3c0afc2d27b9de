package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

/**
 * Hibernate task execution context information for a set of merged recovery points.
 */
@Entity
public class MergeRecoveryPointsTaskExecutionContext
		extends TaskExecutionContext
		implements MergeTaskExecutionContext {


	/**
	 * Standard java serial version.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * The encryption and compression keys use the same strings as the matching keys in
	 * PolicyTaskExecutionContext.
	 */
	public static final String ENCRYPTION_TYPE_KEY = "encryptionType";
	public static final String COMPRESSION_TYPE_KEY = "compressionType";
	public static final String COMPRESSION_LEVEL_KEY = "compressionLevel";

	/**
	 * The merged recovery points.
	 */
	@OneToMany(fetch= FetchType.LAZY, cascade={CascadeType.ALL})
    protected List<MergedRecoveryPoint> mergedRecoveryPoints =
			new ArrayList<MergedRecoveryPoint>();

	/**
	 * Default constructor.
	 */
	public MergeRecoveryPointsTaskExecutionContext() {
	}

	

	/**
	 * Constructor assigning task instance and task schedule.
	 *
	 * @param sourceTaskInstance The source task instance.
	 * @param taskScheduleIn     The task schedule.
	 */
	public MergeRecoveryPointsTaskExecutionContext(
			TaskInstance sourceTaskInstance,
			TaskSchedule taskScheduleIn) {
		super(sourceTaskInstance, taskScheduleIn);
	}

	/**
	 * Returns the merge recovery points.
	 *
	 * @return The merge recovery points.
	 */
	public List<MergedRecoveryPoint> getMergedRecoveryPoints() {
		return this.mergedRecoveryPoints;
	}

	/**
	 * Sets the merged recovery points.
	 *
	 * @param mergedRecoveryPoints The merged recovery points.
	 */
	public void setMergedRecoveryPoints(List<MergedRecoveryPoint> mergedRecoveryPoints) {
		this.mergedRecoveryPoints = mergedRecoveryPoints;
	}

	/**
	 * This replaces or appends. A point equal to one already listed (equality is by ID) replaces
	 * it at the same index, which keeps list order. Otherwise the point is appended. This method
	 * never adds a second entry with the same ID.
	 */
	public void addMergedRecoveryPoint(MergedRecoveryPoint mergedRecoveryPoint)
    {
        // indexOf scans the whole list, so the cost grows with the number of merged points.
        int indexOf = this.mergedRecoveryPoints.indexOf(mergedRecoveryPoint);
        if (indexOf == -1)
        {
            this.mergedRecoveryPoints.add(mergedRecoveryPoint);
        }
        if (indexOf != -1)
        {
            this.mergedRecoveryPoints.set(indexOf, mergedRecoveryPoint);
        }
    }
}

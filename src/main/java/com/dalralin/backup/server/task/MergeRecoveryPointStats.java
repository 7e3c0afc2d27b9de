/*
 * Records one recovery point seen during a merge: its id and creation time, read once at
 * construction, and the unique ids of the devices that are members of it.
 */
package com.dalralin.backup.server.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * The statistics of one recovery point that a merge works through: which point, when it was made
 * and the devices it holds.
 */
public class MergeRecoveryPointStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UUID taskExecutionContextId;
	private final Long recoveryPointId;
	private final Date createdOnTimestamp;
	private final List<String> deviceIds = new ArrayList<String>();

	/**
	 * The recovery point must not be null; its id and creation time are read here only, so later
	 * calls do not refresh them.
	 */
	public MergeRecoveryPointStats(UUID taskExecutionContextId, RecoveryPoint recoveryPoint) {
		this.taskExecutionContextId = taskExecutionContextId;
		this.recoveryPointId = recoveryPoint.getId();
		this.createdOnTimestamp = recoveryPoint.getCreatedOnTimestamp();
	}

	/**
	 * Records the devices that are members of the recovery point.
	 */
	public void addDevices(DiskSafeMetaData dsmd, RecoveryPoint recoveryPoint) {
		for (RecoveryPointMembership membership : recoveryPoint.getRecoveryPointMemberships()) {
			// The contains check skips ids already recorded, so calling addDevices again, or with
			// memberships that share a device, adds no duplicates and keeps first-seen order; each
			// check scans the whole list.
			if (!deviceIds.contains(membership.getUniqueID())) {
				deviceIds.add(membership.getUniqueID());
			}
		}
	}
}

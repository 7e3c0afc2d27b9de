/*
 * Collects the results of one data protection policy run: the id of its context, the recovery
 * point id and creation time, the paths excluded by default, and one statistics object per device.
 * addDevice creates or returns a device's statistics, and getStatsForDevice looks them up by the
 * same unique id without creating any.
 */
package com.dalralin.backup.server.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * The statistics of a policy run, kept in its context's data: the recovery point it made, the
 * paths the agent left out by default and each device's statistics.
 */
public class DataProtectionPolicyStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UUID taskExecutionContextId;
	private Long recoveryPointID;
	private Date createdOnTimestamp;
	private List<String> defaultPathsExcluded = new ArrayList<String>();
	/**
	 * Keyed by device unique id; the LinkedHashMap keeps devices in the order in which addDevice
	 * first saw them.
	 */
	private final Map<String, DataProtectionPolicyDeviceStats> deviceStats = new LinkedHashMap<String, DataProtectionPolicyDeviceStats>();

	public DataProtectionPolicyStats(TaskExecutionContext ctx) {
		// A null context is accepted and leaves the id null.
		this.taskExecutionContextId = ctx == null ? null : ctx.getId();
	}

	/**
	 * The statistics of the device, new when the run has none for it yet.
	 */
	public DataProtectionPolicyDeviceStats addDevice(Device device) {
		// The device must not be null. Calling addDevice twice with the same id returns the same
		// object, so statistics gathered earlier are kept.
		DataProtectionPolicyDeviceStats stats = deviceStats.get(device.getUniqueID());
		if (stats == null) {
			stats = new DataProtectionPolicyDeviceStats(device.getUniqueID());
			deviceStats.put(device.getUniqueID(), stats);
		}
		return stats;
	}

	public DataProtectionPolicyDeviceStats getStatsForDevice(String deviceId) {
		return deviceStats.get(deviceId);
	}

	public void setRecoveryPointID(Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public void setCreatedOnTimestamp(Date createdOnTimestamp) {
		this.createdOnTimestamp = createdOnTimestamp;
	}

	public void setDefaultPathsExcluded(List<String> defaultPathsExcluded) {
		// The list passed in is kept, not copied, so later changes the caller makes to it show
		// here.
		this.defaultPathsExcluded = defaultPathsExcluded;
	}
}

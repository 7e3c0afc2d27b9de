package com.dalralin.backup.server.task;

import java.io.Serializable;
import java.util.Date;

import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;

/**
 * The statistics of one device in a policy run: its state, backup type and times.
 */
public class DataProtectionPolicyDeviceStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String deviceId;
	private DataProtectionPolicyDeviceState state = DataProtectionPolicyDeviceState.TODO;
	private RecoveryPointMembership.BackupType backupType;
	private Date startTime;
	private Date endTime;

	public DataProtectionPolicyDeviceStats(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setState(DataProtectionPolicyDeviceState state) {
		this.state = state;
	}

	public void setBackupType(RecoveryPointMembership.BackupType backupType) {
		this.backupType = backupType;
	}

	public void startedDevice() {
		startTime = new Date();
		state = DataProtectionPolicyDeviceState.RUNNING;
	}

	public void finishedDevice(boolean success) {
		endTime = new Date();
		// The success flag picks the end state: true gives FINISHED, and false gives ERROR.
		state = success ? DataProtectionPolicyDeviceState.FINISHED : DataProtectionPolicyDeviceState.ERROR;
	}
}

/*
 * Names the outcomes that one device can have in a policy run.
 */
package com.dalralin.backup.server.task;

/**
 * What became of one device in a policy run.
 */
public enum DataProtectionPolicyDeviceState {
	TODO,
	RUNNING,
	FINISHED,
	ERROR,
	DISABLED_IN_DISK_SAFE,
	NOT_MOUNTED,
	EXPECTED_AND_NOT_FOUND
}

package com.dalralin.backup.server.om.entity;

/**
 * The state of a recovery point that a merge task works through.
 */
public enum MergedRecoveryPointState {
	TODO,
	MERGING,
	MERGED,
	FAILED;

	public static boolean isFinished(MergedRecoveryPointState state) {
		return state == MERGED || state == FAILED;
	}
}

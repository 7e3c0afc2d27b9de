/*
 * Contract for execution contexts that track merged recovery points: callers read or replace the
 * whole list or add one point, and share these string key constants.
 */
package com.dalralin.backup.server.om.entity;

import java.util.List;

public interface MergeTaskExecutionContext
{
    List<MergedRecoveryPoint> getMergedRecoveryPoints();

    void setMergedRecoveryPoints(List<MergedRecoveryPoint> mergedRecoveryPoints);

    /**
     * Both implementations shown replace an equal point in place instead of appending a duplicate.
     */
    void addMergedRecoveryPoint(MergedRecoveryPoint point);

    public static final String RECOVERY_POINT_IDS_KEY = "recoveryPointIDs";
    public static final String RECOVERY_POINT_IN_PROCESS = "mergedRecoveryPointInProcess";
    public static final String RECOVERY_POINT_STATS_IN_PROCESS = "mergedRecoveryPointStatsInProcess";
    public static final String RECOVERY_POINT_STATE_IN_PROCESS = "mergedRecoveryPointStateInProcess";
}

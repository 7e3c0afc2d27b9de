/*
 * Records timestamps for a file restore's whole run, its size estimate and its transfer, plus the
 * estimated object count and size. Each start or end method stamps the current time when it is
 * called, so a phase that never ran, or failed before its end call, leaves that time null.
 */
package com.dalralin.backup.server.task;

import java.io.Serializable;
import java.util.Date;

import com.dalralin.backup.server.om.uuid.UUID;

/**
 * The statistics of a file restore: its times, and the estimate of how much it restores.
 */
public class FileRestoreStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UUID taskExecutionContextId;
	private Date startTime;
	private Date endTime;
	private Date estimateStartTime;
	private Date estimateEndTime;
	private Date transferStartTime;
	private Date transferEndTime;
	/**
	 * Both stay 0 when no estimate is made, since only their setters change them.
	 */
	private long estimatedObjectCount;
	private long estimatedRestoreSize;

	/**
	 * Takes the id itself, so unlike the other statistics classes it never sees the context.
	 */
	public FileRestoreStats(UUID taskExecutionContextId) {
		this.taskExecutionContextId = taskExecutionContextId;
	}

	public UUID getTaskExecutionContextId() {
		return taskExecutionContextId;
	}

	public void startTiming() {
		startTime = new Date();
	}

	public void endTiming() {
		endTime = new Date();
	}

	public void startedEstimate() {
		estimateStartTime = new Date();
	}

	public void finishedEstimate() {
		estimateEndTime = new Date();
	}

	public void startedTransfer() {
		transferStartTime = new Date();
	}

	public void finishedTransfer() {
		transferEndTime = new Date();
	}

	public long getEstimatedObjectCount() {
		return estimatedObjectCount;
	}

	public void setEstimatedObjectCount(long estimatedObjectCount) {
		this.estimatedObjectCount = estimatedObjectCount;
	}

	public long getEstimatedRestoreSize() {
		return estimatedRestoreSize;
	}

	public void setEstimatedRestoreSize(long estimatedRestoreSize) {
		this.estimatedRestoreSize = estimatedRestoreSize;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public Date getTransferStartTime() {
		return transferStartTime;
	}

	public Date getTransferEndTime() {
		return transferEndTime;
	}
}

/*
 * Composite key that pairs a merge run's execution context with a recovery point id. Keys are
 * compared by the context's id rather than the context object, so two separately loaded copies of
 * one run give equal keys.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

/**
 * The key of a merged recovery point: the merging run's context and the recovery point's id.
 */
@Embeddable
public class MergedRecoveryPointID implements Serializable {
	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast"),
			@JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost")
	})
	private TaskExecutionContext taskExecutionContext;

	@Column
	private Long recoveryPointId;

	public MergedRecoveryPointID() {
	}

	public MergedRecoveryPointID(TaskExecutionContext taskExecutionContext, Long recoveryPointId) {
		this.taskExecutionContext = taskExecutionContext;
		this.recoveryPointId = recoveryPointId;
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return taskExecutionContext;
	}

	public Long getRecoveryPointId() {
		return recoveryPointId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MergedRecoveryPointID)) {
			return false;
		}
		MergedRecoveryPointID other = (MergedRecoveryPointID) obj;
		// Both parts must match, and a null part matches only a null part; two keys with no
		// context and the same point id are equal.
		return same(contextId(), other.contextId()) && same(recoveryPointId, other.recoveryPointId);
	}

	@Override
	public int hashCode() {
		Object contextId = contextId();
		// Agrees with equals, and a missing part adds 0. For a context id hash of 7 and point 3
		// the result is 7*31+3 = 220.
		return (contextId == null ? 0 : contextId.hashCode()) * 31 + (recoveryPointId == null ? 0 : recoveryPointId.hashCode());
	}

	/**
	 * Null when no context is set; equals and hashCode treat that null as a value of its own.
	 */
	private Object contextId() {
		return taskExecutionContext == null ? null : taskExecutionContext.getId();
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}

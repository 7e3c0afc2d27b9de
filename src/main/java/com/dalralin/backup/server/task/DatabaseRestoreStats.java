/*
 * Records only the id of the task execution context a database restore ran under, or null when
 * built without one.
 */
package com.dalralin.backup.server.task;

import java.io.Serializable;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * The statistics of a database restore run, kept in its context's data; what it restored is kept
 * in the context's restored databases.
 */
public class DatabaseRestoreStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UUID taskExecutionContextId;

	/**
	 * A null context is accepted rather than rejected.
	 */
	public DatabaseRestoreStats(TaskExecutionContext ctx) {
		this.taskExecutionContextId = ctx == null ? null : ctx.getId();
	}
}

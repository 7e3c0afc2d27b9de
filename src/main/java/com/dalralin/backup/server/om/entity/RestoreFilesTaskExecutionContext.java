/*
 * Makes a file restore's run its own context subclass with no fields of its own. The constructor
 * hands the instance and schedule to the base class, which copies the class, agent and priority.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Entity;

/**
 * The execution context of a file restore; the restored files refer to it.
 */
@Entity
public class RestoreFilesTaskExecutionContext extends TaskExecutionContext {
	private static final long serialVersionUID = 1L;

	public RestoreFilesTaskExecutionContext() {
	}

	public RestoreFilesTaskExecutionContext(TaskInstance sourceTaskInstance, TaskSchedule taskSchedule) {
		super(sourceTaskInstance, taskSchedule);
	}
}

/*
 * Persists an email task's execution context; it adds no mapped fields, only two string key
 * constants and constructors that pass the task instance and schedule to TaskExecutionContext.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Entity;

@Entity
public class EmailTaskExecutionContext 
	extends TaskExecutionContext
{
	public EmailTaskExecutionContext()
	{
		super();
	}

	public EmailTaskExecutionContext(TaskInstance sourceTaskInstance, TaskSchedule taskSchedule)
	{
		super(sourceTaskInstance, taskSchedule);
	}

	/**
	 * Standard java serial version.
	 */
	static final long serialVersionUID = 1L;
	
	public static final String EMAIL_SPEC_KEY = "emailSpec";
	public static final String EMAIL_STATS_KEY = "emailStats";
}

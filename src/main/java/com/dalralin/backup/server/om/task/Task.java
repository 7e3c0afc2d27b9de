/*
 * Declares what a runnable task offers: a run that can end in InterruptedException, the execution
 * context it works with, stop, kill and cancel requests, a priority, and a finish step. It also
 * carries a flag that records whether an error happened during the run.
 */
package com.dalralin.backup.server.om.task;

import java.io.Serializable;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;

/**
 * A unit of work that the task scheduler builds for one run of a task schedule, through the
 * task class's (TaskExecutionContext) constructor, and then runs and finishes.
 */
public interface Task extends Serializable {

	void run() throws InterruptedException;

	TaskExecutionContext getTaskExecutionContext();

	void setTaskExecutionContext(TaskExecutionContext ctx);

	Boolean hasInterruptSignal();

	void cancel();

	void kill(String reason);

	void stop(String reason);

	Integer getPriority();

	/**
	 * Records the end of the run (completion time and end state) on the context and saves it.
	 */
	void finish();

	boolean isErrorDuringExecution();

	void setErrorDuringExecution(boolean errorDuringExecution);
}

/*
 * Exposes the server's one TaskScheduler as a startable service. The scheduler is created with the
 * wrapper and kept for its lifetime, so getTaskScheduler returns the same object before start,
 * while running and after shutdown.
 */
package com.dalralin;

import mazz.i18n.annotation.I18NMessage;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

/**
 * Starts and stops the task scheduler, which runs the server's tasks.
 */
public class TaskSchedulerWrapper implements Wrapper {

	@I18NMessage("Could not start the task scheduler")
	public static final String COULD_NOT_START_TASK_SCHEDULER = "Errors.Main.could-not-start-task-scheduler";

	@I18NMessage("Could not stop the task scheduler")
	public static final String COULD_NOT_STOP_TASK_SCHEDULER = "Errors.Main.could-not-stop-task-scheduler";

	private static final String NAME = "Task Scheduler Wrapper";

	private static TaskSchedulerWrapper instance = null;

	private final TaskScheduler taskScheduler = new TaskScheduler();

	private Boolean started = false;

	private TaskSchedulerWrapper() {
	}

	public static synchronized TaskSchedulerWrapper getInstance() {
		if (instance == null) {
			instance = new TaskSchedulerWrapper();
		}
		return instance;
	}

	public TaskScheduler getTaskScheduler() {
		return taskScheduler;
	}

	public String getName() {
		return NAME;
	}

	public Boolean isStarted() {
		return started;
	}

	public void start() throws StartupException {
		try {
			taskScheduler.start();
			// started is set only after the scheduler thread has launched; a runtime failure
			// leaves it false and is wrapped.
			started = true;
		} catch (RuntimeException e) {
			throw new StartupException(e, COULD_NOT_START_TASK_SCHEDULER);
		}
	}

	public void shutdown() throws ShutdownException {
		try {
			// This call can block while the scheduler waits on its own thread and on each running
			// task's thread.
			taskScheduler.shutdown();
			started = false;
		} catch (RuntimeException e) {
			throw new ShutdownException(e, COULD_NOT_STOP_TASK_SCHEDULER);
		}
	}
}

/*
 * A task whose run only calls setUp and then checkInterrupt, doing no work of its own.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;

/**
 * The email task that BaseTask names. The server has no mail transport and nothing schedules this
 * task: a run only records itself on its EmailTaskExecutionContext.
 */
public class EmailTask extends BaseTask {
	private static final long serialVersionUID = 1L;

	public EmailTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	public void run() throws InterruptedException {
		// setUp runs first, as in the other tasks shown here.
		setUp();
		checkInterrupt();
	}
}

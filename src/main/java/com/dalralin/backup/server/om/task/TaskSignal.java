/*
 * Carries the stop and kill request for one running task across threads. The flags are volatile so
 * that the thread which runs the task sees a request set by another thread.
 */
package com.dalralin.backup.server.om.task;

import java.io.Serializable;

/**
 * The stop and kill signal of one running task. The scheduler hands it to the task through its
 * execution context; the task polls it with checkInterrupt. A kill also interrupts the thread
 * that runs the task, so that blocking calls end too.
 */
public class TaskSignal implements Serializable {
	private static final long serialVersionUID = 1L;

	private volatile boolean interrupt = false;

	private volatile String message = null;

	/**
	 * Transient, so a deserialized signal has no thread, and kill then only sets the flags.
	 */
	private transient volatile Thread thread = null;

	public TaskSignal() {
	}

	/**
	 * The thread that runs the task, interrupted by kill.
	 */
	public void setThread(Thread thread) {
		this.thread = thread;
	}

	public Boolean hasInterrupt() {
		return interrupt;
	}

	public void stop(String reason) {
		// The message is written before the volatile flag, so a thread that sees interrupt as true
		// also sees this reason.
		message = reason;
		interrupt = true;
	}

	public void kill(String reason) {
		stop(reason);
		// The thread is read once into a local, so the null check and the interrupt act on the
		// same thread even if setThread runs meanwhile.
		Thread t = thread;
		if (t != null) {
			t.interrupt();
		}
	}

	public void checkInterrupt() throws InterruptedException {
		if (interrupt) {
			// The exception's message is the reason given to stop or kill, which may be null.
			throw new InterruptedException(message);
		}
	}

	public Serializable getMessage() {
		return message;
	}
}

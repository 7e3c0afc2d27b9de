/*
 * Signals that a task could not be created, changed or scheduled, carrying a message key and
 * arguments for a localized message, with or without a cause.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * A task could not be created, changed or scheduled.
 */
public class TaskException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public TaskException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public TaskException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}

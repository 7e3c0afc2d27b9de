/*
 * The checked exception that workers throw: a LocalizedException built from a message key and its
 * arguments, optionally wrapping the cause.
 */
package com.dalralin.backup.server.worker;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * A worker could not do its job; the message key says why.
 */
public class WorkerException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public WorkerException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public WorkerException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}

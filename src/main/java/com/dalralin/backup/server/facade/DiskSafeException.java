/*
 * Signals that a disk safe could not be read or changed, carrying a message key and arguments for
 * a localized message, with or without a cause.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * A disk safe could not be read or changed.
 */
public class DiskSafeException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public DiskSafeException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public DiskSafeException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}

/*
 * Localized exception whose three constructors pass a message key with serializable arguments, a
 * cause, or both, unchanged to LocalizedException; only its type tells it apart.
 */
package com.dalralin.backup.server.exception;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

public class ShutdownException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public ShutdownException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public ShutdownException(Throwable cause) {
		super(cause);
	}

	public ShutdownException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}

/*
 * Signals a failed server operation, carrying a message key and arguments for a localized message,
 * with or without a cause.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

public class ServerException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public ServerException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public ServerException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}

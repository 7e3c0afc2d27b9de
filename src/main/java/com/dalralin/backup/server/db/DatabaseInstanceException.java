package com.dalralin.backup.server.db;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * A database server could not be reached or did not answer a statement.
 */
public class DatabaseInstanceException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public DatabaseInstanceException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public DatabaseInstanceException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}

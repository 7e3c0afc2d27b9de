/*
 * Signals that a write to the server's database failed; it always carries the underlying cause and
 * a message key with its arguments.
 */
package com.dalralin.backup.server.om;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * A write to the server's database failed.
 */
public class PersistenceException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public PersistenceException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}

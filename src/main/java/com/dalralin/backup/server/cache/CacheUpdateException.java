/*
 * The checked exception load uses to report a failed read, carrying a message key, its arguments
 * and the cause.
 */
package com.dalralin.backup.server.cache;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * A cache entry could not be read from its source.
 */
public class CacheUpdateException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public CacheUpdateException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}

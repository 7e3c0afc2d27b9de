/*
 * Checked error for block store failures, carrying a message key, such as those declared in
 * BlockStores, and its arguments, which must be Serializable.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * A block store could not be created, opened, read or written.
 */
public class BlockStoreException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public BlockStoreException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	/**
	 * Keeps the lower-level failure as the cause while taking the same key and arguments as the
	 * other constructor.
	 */
	public BlockStoreException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}

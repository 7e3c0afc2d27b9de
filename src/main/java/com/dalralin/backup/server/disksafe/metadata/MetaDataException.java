/*
 * Carries a metadata failure as a localized message key with its arguments and, in the second
 * form, its cause. The arguments are Serializable so the exception itself stays serializable; they
 * go with the key's message in the order of its placeholders, such as {0}.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * A disk safe's metadata could not be created, opened, read or changed.
 */
public class MetaDataException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public MetaDataException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public MetaDataException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}

/*
 * Passes a message key and its arguments to LocalizedException. Util throws it when an access
 * falls outside a buffer.
 */
package com.dalralin.util;

import java.io.Serializable;

/**
 * An error of the util helpers, such as reading past the end of a buffer.
 */
public class UtilException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public UtilException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}
}

/*
 * Passes a message key and its arguments unchanged to LocalizedException, which formats the
 * message when constructed.
 */
package com.dalralin.util;

import java.io.Serializable;

/**
 * An argument that the called method does not accept.
 */
public class InvalidArgumentException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}
}

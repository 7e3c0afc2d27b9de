/*
 * Passes an i18n message key and its serializable arguments unchanged to UtilException.
 */
package com.dalralin.util.key;

import java.io.Serializable;

import com.dalralin.util.UtilException;

/**
 * An error of licence activation: a request that cannot be built, or a key that the activation
 * server refuses.
 */
public class KeyException extends UtilException {
	private static final long serialVersionUID = 1L;

	public KeyException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}
}

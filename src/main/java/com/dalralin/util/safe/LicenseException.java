/*
 * Passes an i18n message key and its serializable arguments unchanged to LocalizedException.
 */
package com.dalralin.util.safe;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * A licence that cannot be read or is not valid.
 */
public class LicenseException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public LicenseException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}
}

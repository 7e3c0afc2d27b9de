/*
 * An exception for key, cipher and random-source failures in this package that adds no behavior:
 * each constructor forwards its message, parameters or cause unchanged to LocalizedException.
 */
package com.dalralin.util.safe;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class CryptoException extends LocalizedException {
	private static final long serialVersionUID = 1L;
	/**
	 * One value shared by every instance; nothing in this class reads or sets it.
	 */
	public static int statusCode;

	public CryptoException() {
	}

	public CryptoException(String message, Serializable... params) {
		super(message, params);
	}

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}

	public CryptoException(Throwable cause, String message) {
		super(cause, message);
	}

	public CryptoException(Throwable cause, String message, Serializable... params) {
		super(cause, message, params);
	}
}

/*
 * Turns a password into the hex string under which it is stored.
 */
package com.dalralin.backup.server.facade;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.dalralin.util.Util;

/**
 * The server's users.
 */
public class UserFacade {
	private static final String DIGEST = "SHA-256";

	/**
	 * The hash of a password as it is stored: its SHA-256 digest in hex.
	 */
	public static String hashPassword(String password) {
		try {
			// Encoding as UTF-8 makes the hash independent of the platform's default charset; a
			// null password throws NullPointerException.
			return Util.toHex(MessageDigest.getInstance(DIGEST).digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Wraps a key under a password and unwraps it. encrypt derives an AES key from the password and a
 * fresh random salt, then stores salt, IV and AES/GCM ciphertext in one array. decrypt splits that
 * array again and rebuilds the same AES key through cipher(). A new salt and IV on every call make
 * two encryptions of one key differ. The three length constants fix the layout, so changing them
 * makes existing arrays unreadable.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a disk safe's key with its password, so that only the encrypted key is stored. The
 * password gives an AES key through PBKDF2 with a random salt; the result is the salt, the IV and
 * the key encrypted with AES/GCM, whose tag makes decrypting with a wrong password fail.
 */
public final class EncryptionUtil {
	private static final int SALT_LENGTH = 16;

	private static final int IV_LENGTH = 12;

	private static final int ITERATIONS = 10000;

	private EncryptionUtil() {
	}

	public static byte[] encrypt(byte[] key, String password) {
		try {
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(salt);
			random.nextBytes(iv);
			// GCM appends its 16-byte tag (the 128 bits given to GCMParameterSpec). A 32-byte key
			// therefore gives 48 encrypted bytes and a 76-byte result: 16 salt, 12 IV and 48.
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(key);
			byte[] result = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length];
			System.arraycopy(salt, 0, result, 0, SALT_LENGTH);
			System.arraycopy(iv, 0, result, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, SALT_LENGTH + IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			// PBKDF2 and AES are part of every Java runtime
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @throws GeneralSecurityException
	 *             when the password is wrong
	 */
	public static byte[] decrypt(byte[] encryptedKey, String password) throws GeneralSecurityException {
		// An array of 28 bytes or fewer cannot hold a salt, an IV and ciphertext, so it is
		// rejected before any key derivation.
		if (encryptedKey.length <= SALT_LENGTH + IV_LENGTH) {
			throw new GeneralSecurityException("Encrypted key is too short");
		}
		byte[] salt = Arrays.copyOfRange(encryptedKey, 0, SALT_LENGTH);
		byte[] iv = Arrays.copyOfRange(encryptedKey, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
		// A wrong password or any altered byte fails the GCM tag check, which throws instead of
		// returning wrong bytes.
		return cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(encryptedKey, SALT_LENGTH + IV_LENGTH,
				encryptedKey.length - SALT_LENGTH - IV_LENGTH);
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// The derived key is 128 bits, so the cipher is AES-128. The same password, salt and
		// iteration count always give the same key, which is how decrypt rebuilds it from the
		// stored salt.
		byte[] keyBytes = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}

/*
 * Activates a license: it gets an Activation from ActivationSslClient, passes it the serial number
 * as a UUID, the string from MacAddressResolver.getAllMacAddresses, the default RSA public key,
 * the email, a fixed number, a static string and the caller's key, writes the returned bytes to a
 * file in the configuration directory, then reloads LicenseStore. Each failure inside the
 * activation steps is rethrown as a ServerException carrying activationFailedMessage. The static
 * initializer builds that message and the strings used for the argument, the file name and the
 * exception-class suffix that rootMessage looks for.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.key.Activation;
import com.dalralin.util.key.KeyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PublicKey;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class LicenseActivator {
	private static final Logger log = LoggerFactory.getLogger(LicenseActivator.class);
	/**
	 * Reset to empty at the start of each activate call and read through getLastError.
	 */
	private static String lastError = "";

	@I18NMessage("Activation Failed.")
	public static final String activationFailedMessage;

	public static boolean activated = false;

	public static String getLastError() {
		return lastError;
	}

	public boolean activate(String sn, String email, long key)
			throws ServerException {

		// Cleared before any network work, so a value left from an earlier call never outlives the
		// next attempt.
		lastError = "";

		try{
			ActivationSslClient.getInstance().activate();
		}catch(CryptoException p){
			throw new ServerException(p, activationFailedMessage);
		}

		// Parsed outside the wrapping try blocks, so anything the UUID constructor throws reaches
		// the caller without the failure message.
		UUID uuid = new UUID(sn);

		try { 
			ActivationSslClient.getInstance();
			Activation act = ActivationSslClient.getInstance().activate();
			String macAddress = MacAddressResolver.getAllMacAddresses();
			PublicKey publicKey = RsaKeyUtil.loadDefaultKeyPair().getPublic();

			byte[] licenseData = act.activateV3(uuid.toString(), macAddress,
					publicKey, email, 0x10200L, decodedStrings[0], key);
			// A null result writes nothing, yet the reload below still runs and true is returned.
			writeLicenseFile(licenseData);
		} catch (KeyException e) {
			throw new ServerException(e, activationFailedMessage);
		} catch (ServerException e) {
			throw new ServerException(e, activationFailedMessage);
		}catch (CryptoException e) {
			throw new ServerException(e, activationFailedMessage);
		} catch (Exception e) {
			throw new ServerException(e, activationFailedMessage);
		}

		// Runs only after the file write has finished without an exception.
		LicenseStore.getInstance().reload();

		return true;
	}

	/**
	 * Walks the cause chain until a class name ends with decodedStrings[1] and returns that
	 * throwable's localized message; for a chain A→B where only B matches, B's message is
	 * returned, and "" comes back for null or no match.
	 */
	public static String rootMessage(Throwable t) {
		String s = "";
		if (t == null) {
			return s;
		}
		do {
			if (t == null) {
				break;
			}
			if (t.getClass().getName().endsWith(decodedStrings[1])) {
				break;
			}
			t = t.getCause();
		} while (true);
		if (t != null) {
			s = t.getLocalizedMessage();
		}
		return s;
	}

	static final String[] decodedStrings;
	static {
		// The final message field is assigned here, before any activation can use it.
		activationFailedMessage = decode("");
		String[] decodedArray = new String[3];
		decodedArray[0] = decode("");
		decodedArray[1] = decode("");
		decodedArray[2] = decode("");
		decodedStrings = decodedArray;
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String encodedString) {
		char[] charArray = encodedString.toCharArray();
		int length = charArray.length;

		for (int i = 0; length > i; i++) {
			charArray[i] ^= (char) switch (i % 5) {
			case 0 -> 25;
			case 1 -> 119;
			case 2 -> 40;
			case 3 -> 80;
			default -> 58;
			};
		}

		return new String(charArray).intern();
	}

	/**
	 * A null array returns at once without taking the lock; otherwise any existing file is
	 * overwritten.
	 */
	public static void writeLicenseFile(byte[] b) throws IOException {
		if (b == null) {
			return;
		}
		File f1 = new File(GlobalUtil.configDir);
		File f2 = new File(f1, decodedStrings[2]);
		FileOutputStream fos = null;
		try {
			FeatureGate.licenseLock.lock();
			fos = new FileOutputStream(f2);
			fos.write(b);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
				}
			}
			// Unlocking in finally frees the lock even when opening or writing throws, and that
			// IOException still reaches the caller.
			FeatureGate.licenseLock.unlock();
		}
	}
}

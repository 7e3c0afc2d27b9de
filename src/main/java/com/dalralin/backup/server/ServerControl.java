/*
 * Ensures the server has a private RSA key on disk and publishes the key file's path through a
 * system property for RsaKeyUtil.
 */
package com.dalralin.backup.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;

import mazz.i18n.annotation.I18NMessage;

import com.dalralin.util.Util;
import com.dalralin.util.safe.CryptoException;
import com.dalralin.util.safe.RsaKeyUtil;

/**
 * The server's own RSA key.
 */
public class ServerControl {
	@I18NMessage("Could not write the private key file ''{0}''")
	public static final String COULD_NOT_WRITE_KEY_FILE = "Errors.ServerControl.could-not-write-key-file";

	/** The name of the server's private key file in the config directory. */
	public static final String PRIVATE_KEY_FILE_NAME = "server.key";

	/**
	 * Makes sure the config directory holds the server's private key file, generating a new key
	 * pair when there is none, and points RsaKeyUtil's key path property at it.
	 */
	public static void initializePrivateKeyFile(File configDir) throws CryptoException {
		File keyFile = new File(configDir, PRIVATE_KEY_FILE_NAME);
		// Any existing file is kept as it is, so a key is generated only the first time.
		if (!keyFile.exists()) {
			KeyPair keyPair = RsaKeyUtil.generateDefaultKeyPair();
			String pem = RsaKeyUtil.encodePrivateKeyPem(keyPair.getPrivate());
			OutputStream out = null;
			try {
				// The directory is created only when a key must be written, and the PEM text is
				// written in the platform's default charset.
				configDir.mkdirs();
				out = new FileOutputStream(keyFile);
				out.write(pem.getBytes());
			} catch (IOException e) {
				throw new CryptoException(e, COULD_NOT_WRITE_KEY_FILE, keyFile.getPath());
			} finally {
				Util.closeStream(out);
			}
		}
		// Set on both paths, as an absolute path so it does not depend on the working directory of
		// later readers.
		System.setProperty(RsaKeyUtil.KEY_PATH_PROPERTY, keyFile.getAbsolutePath());
	}
}

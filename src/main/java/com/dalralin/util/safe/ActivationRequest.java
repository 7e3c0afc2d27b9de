/*
 * Builds an encrypted activation token from a client's identity and key, and writes a returned
 * activation blob to the configuration directory. createActivationToken gathers the UUID, the
 * string from MacAddressResolver.getAllMacAddresses as host name and the default key pair's public
 * half. buildActivationToken then loads the RSA key held in publicKeyData, serializes the fields
 * into a length-prefixed binary body, encrypts that body with a freshly generated symmetric key
 * and wraps that key with RSA. The token is the wrapped key, the 8-byte IV and the ciphertext,
 * concatenated and Base64-encoded. saveActivation writes a blob under FeatureGate.fileLock and
 * then asks LicenseStore to reload.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.Util;
import com.dalralin.util.UtilException;
import com.dalralin.util.key.KeyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ActivationRequest implements LicenseHolder {

	private UUID uuid;
	private String clientName;
	private String hostName;
	/**
	 * The client's own key, which is only serialized into the body as legacy PEM text and never
	 * used to encrypt.
	 */
	private PublicKey publicKey;
	protected long versionCode;
	protected String activationCode;
	protected long checksum;
	/**
	 * Key that wraps the symmetric key; it is set by loadPublicKey at the start of
	 * buildActivationToken and is null until then.
	 */
	private PublicKey rsaPublicKey;

	/**
	 * PEM text of the wrapping key, assigned once in the static block and decoded by
	 * loadPublicKey.
	 */
	private static String publicKeyData;

	private static final Logger log;

	@I18NMessage(value = "Activation Failed.")
	public static final String activationFailedMessage;
	@I18NMessage(value = "Error reading public key.")
	public static final String publicKeyReadErrorMessage;
	@I18NMessage(value = "Error writing activation info to byte[].")
	public static final String activationInfoWriteErrorMessage;
	@I18NMessage(value = "Error creating symmetric key ")
	public static final String symmetricKeyErrorMessage;
	@I18NMessage(value = "Error Creating cipher")
	public static final String cipherErrorMessage;
	@I18NMessage(value = "Internal error encrypting activation info.")
	public static final String encryptionErrorMessage;
	@I18NMessage(value = "Configuration dir is null.")
	public static final String configDirNullMessage;

	/**
	 * Decoded texts used as algorithm names, the charset, file and property names and exception
	 * text; every index used below must stay under 16.
	 */
	private static final String[] strings;

	// Decodes the masked string constants.
	static {
		// Every message, the strings table and publicKeyData are assigned only here, so no other
		// member can see them before this block finishes.
		configDirNullMessage = unmask(toChars(""));
		encryptionErrorMessage = unmask(toChars(""));
		activationFailedMessage = unmask(toChars(""));
		cipherErrorMessage = unmask(toChars(""));
		publicKeyReadErrorMessage = unmask(toChars(""));
		symmetricKeyErrorMessage = unmask(toChars(""));
		activationInfoWriteErrorMessage = unmask(toChars(""));

		String[] table = new String[16];
		table[0] = unmask(toChars(""));
		table[1] = unmask(toChars(""));
		table[2] = unmask(toChars(""));
		table[3] = unmask(toChars(""));
		table[4] = unmask(toChars(""));
		table[5] = unmask(toChars(""));
		table[6] = unmask(toChars(""));
		table[7] = unmask(toChars(""));
		table[8] = unmask(toChars(""));
		table[9] = unmask(toChars(""));
		table[10] = unmask(toChars(""));
		table[11] = unmask(toChars(""));
		table[12] = unmask(toChars(""));
		table[13] = unmask(toChars(""));
		table[14] = unmask(toChars(""));
		table[15] = unmask(toChars(""));
		strings = table;

		publicKeyData = unmask(toChars(""));
		// log is assigned last, so nothing earlier in this block may log.
		log = LoggerFactory.getLogger(ActivationRequest.class.getName());
	}

	/**
	 * Stores the arguments without checks; serialize dereferences uuid, hostName, publicKey,
	 * clientName and activationCode, so none may be null when a token is built.
	 */
	public ActivationRequest(UUID uuid, String clientName, String hostName, PublicKey publicKey, long versionCode,
			String activationCode, long checksum) {
		this.uuid = uuid;
		this.clientName = clientName;
		this.hostName = hostName;
		this.publicKey = publicKey;
		this.versionCode = versionCode;
		this.activationCode = activationCode;
		this.checksum = checksum;
	}

	/**
	 * The reload runs only after writeActivationFile returns. An IOException is logged and
	 * rethrown as LicenseException with the original cause. A null blob or null config dir returns
	 * silently from the write, so the reload still happens.
	 */
	public static void saveActivation(byte[] serializationData) throws Exception {
		try {
			writeActivationFile(serializationData);
		} catch (IOException e) {
			log.error(e, activationFailedMessage);
			throw new LicenseException(strings[6], e);
		}

		LicenseStore.getInstance().reload();
	}

	/**
	 * Leaves every field unset; buildActivationToken on such an instance fails in serialize and
	 * returns null.
	 */
	public ActivationRequest() {
	}

	/**
	 * Points the property named by strings[15] at a file in GlobalUtil.configDir and registers the
	 * BouncyCastle provider before any cipher is requested. It then prints a token for a UUID and
	 * client name taken from the strings table.
	 */
	public static void main(String[] args) throws Exception {
		String fname = strings[13];

		System.setProperty(strings[15], GlobalUtil.configDir + fname);

		Security.addProvider(new BouncyCastleProvider());
		String uuid = strings[14];
		String clientName = strings[12];

		System.out.println(createActivationToken(uuid, clientName));
	}

	/**
	 * UUID.fromString runs first, so a malformed uuid throws before any key pair is loaded. The
	 * version code and checksum are fixed here, and the activation code comes from strings[10].
	 */
	public static String createActivationToken(String uuid, String clientName) throws Exception {
		UUID uuidObj = UUID.fromString(uuid);
		String hostName = MacAddressResolver.getAllMacAddresses();
		KeyPair keyPair = RsaKeyUtil.loadDefaultKeyPair();
		ActivationRequest activationRequest = new ActivationRequest(uuidObj, clientName, hostName,
				keyPair.getPublic(), 65792L, strings[10], 3974885627L);

		return activationRequest.buildActivationToken();
	}

	/**
	 * Each stage logs its own message and returns null instead of throwing, so callers must check
	 * for null. The stages run in a fixed order: load the wrapping key, serialize, generate the
	 * symmetric key, set up both ciphers, then encrypt and pack.
	 */
	public String buildActivationToken() throws Exception {
		try {
			loadPublicKey();
		} catch (Exception e) {
			log.error(e, publicKeyReadErrorMessage);
			return null;
		}

		byte[] rawData;
		try {
			rawData = serialize();
		} catch (Exception e) {
			log.error(e, activationInfoWriteErrorMessage);
			return null;
		}

		byte[] aesKeyBytes;
		Key aesKey;
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance(strings[1]);
			Key key = keyGen.generateKey();
			// The raw key bytes are kept because they, not the Key object, are what the RSA cipher
			// encrypts.
			aesKeyBytes = key.getEncoded();
			aesKey = new SecretKeySpec(aesKeyBytes, strings[1]);
		} catch (Exception e) {
			log.error(e, symmetricKeyErrorMessage);
			return null;
		}

		Cipher rsaCipher;
		Cipher aesCipher;
		byte[] aesIv;
		try {
			rsaCipher = Cipher.getInstance(strings[0]);
			aesCipher = Cipher.getInstance(strings[2]);

			// This needs rsaPublicKey from loadPublicKey above; without that call init would get
			// null.
			rsaCipher.init(Cipher.ENCRYPT_MODE, this.rsaPublicKey);

			// The IV is fixed at 8 bytes, so the cipher named by strings[2] must accept an 8-byte
			// IV; otherwise init throws a GeneralSecurityException, which the first catch reports.
			aesIv = new byte[8];
			SecureRandom secureRandom;
			try {
				// An unavailable random algorithm becomes a CryptoException, which the second
				// catch logs with the same cipher message.
				secureRandom = SecureRandom.getInstance(strings[3]);
			} catch (NoSuchAlgorithmException e) {
				throw new CryptoException(strings[4], e);
			}

			secureRandom.nextBytes(aesIv);

			aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(aesIv));
		} catch (GeneralSecurityException e) {
			log.error(e, cipherErrorMessage);
			return null;
		} catch (CryptoException ex) {
			log.error(ex, cipherErrorMessage);
			return null;
		}

		byte[] encryptedAesKey;
		byte[] encryptedPayload;
		try {
			encryptedAesKey = rsaCipher.doFinal(aesKeyBytes);
			encryptedPayload = aesCipher.doFinal(rawData);

			// The layout has no length fields, so a reader must split by the RSA output size and
			// the 8-byte IV. For example, a 2048-bit key gives 256 wrapped bytes, so the IV sits
			// at bytes 256 to 263 and the payload starts at 264.
			byte[] encryptedActivationData = new byte[encryptedAesKey.length + aesIv.length + encryptedPayload.length];

			int offset = 0;

			// i restarts for each source array while offset carries on, so the three copies land
			// back to back.
			int i = 0;
			while (i < encryptedAesKey.length) {
				encryptedActivationData[offset] = encryptedAesKey[i];
				i++;
				offset++;
			}

			i = 0;
			while (i < aesIv.length) {
				encryptedActivationData[offset] = aesIv[i];
				i++;
				offset++;
			}

			i = 0;
			while (i < encryptedPayload.length) {
				encryptedActivationData[offset] = encryptedPayload[i];
				i++;
				offset++;
			}

			return LicenseKey.encodeBase64(encryptedActivationData);
		} catch (GeneralSecurityException e) {
			log.error(e, encryptionErrorMessage);
			return null;
		}
	}

	/**
	 * Writes, in order, the UUID bytes, host name, PEM public key and client name, each after a
	 * 2-byte length, then an 8-byte version code, a length-prefixed activation code and an 8-byte
	 * checksum. Text is encoded with the charset named by strings[5], and offsets advance by what
	 * the Util writers return.
	 */
	private byte[] serialize() throws IOException, UtilException, CryptoException {
		int bodyLen = getSerializedLength();
		byte[] out = new byte[bodyLen];

		int offset = 0;

		byte[] uuidBytes = this.uuid.getRawBytes();
		offset += Util.writeUnsigned16(out, offset, uuidBytes.length);
		System.arraycopy(uuidBytes, 0, out, offset, uuidBytes.length);
		offset += uuidBytes.length;

		byte[] hostNameBytes = this.hostName.getBytes(strings[5]);
		offset += Util.writeUnsigned16(out, offset, hostNameBytes.length);
		System.arraycopy(hostNameBytes, 0, out, offset, hostNameBytes.length);
		offset += hostNameBytes.length;

		byte[] publicKeyBytes = RsaKeyUtil.encodePublicKeyLegacyPem(this.publicKey).getBytes(strings[5]);
		offset += Util.writeUnsigned16(out, offset, publicKeyBytes.length);
		System.arraycopy(publicKeyBytes, 0, out, offset, publicKeyBytes.length);
		offset += publicKeyBytes.length;

		byte[] clientNameBytes = this.clientName.getBytes(strings[5]);
		offset += Util.writeUnsigned16(out, offset, clientNameBytes.length);
		System.arraycopy(clientNameBytes, 0, out, offset, clientNameBytes.length);
		offset += clientNameBytes.length;

		offset += Util.writeUnsigned64(out, offset, this.versionCode);

		byte[] activationCodeBytes = this.activationCode.getBytes(strings[5]);
		offset += Util.writeUnsigned16(out, offset, activationCodeBytes.length);
		byte[] result = activationCodeBytes;
		if (!RsaKeyUtil.flagEnabled) {
			System.arraycopy(activationCodeBytes, 0, out, offset, activationCodeBytes.length);
			offset += activationCodeBytes.length;

			offset += Util.writeUnsigned64(out, offset, this.checksum);

			// A mismatch means this method and getSerializedLength disagree on some field; it
			// raises KeyException carrying both counts.
			if (offset != bodyLen)
				throw new KeyException(strings[7] + bodyLen + strings[8] + offset
						+ strings[9]);
			result = out;
		}

		return result;
	}

	/**
	 * Must list the same fields as serialize: 2 bytes per length prefix and 8 per 64-bit value, a
	 * fixed 26 bytes in all. For example, a 16-byte UUID, 12-byte host name, 300-byte PEM, 6-byte
	 * client name and 10-byte activation code give 26 + 344 = 370. The PEM is encoded again here,
	 * so both encodings must match.
	 */
	private int getSerializedLength() throws IOException, CryptoException {
		int offset = 0;

		offset += 2;
		offset += this.uuid.getRawBytes().length;

		offset += 2;
		offset += this.hostName.getBytes(strings[5]).length;

		offset += 2;
		offset += RsaKeyUtil.encodePublicKeyLegacyPem(this.publicKey).getBytes(strings[5]).length;

		offset += 2;
		offset += this.clientName.getBytes(strings[5]).length;

		offset += 8;

		offset += 2;
		offset += this.activationCode.getBytes(strings[5]).length;

		offset += 8;

		return offset;
	}

	/**
	 * Decodes publicKeyData on every call; a failure surfaces as CryptoException, which
	 * buildActivationToken turns into a null result.
	 */
	private void loadPublicKey() throws CryptoException {
		this.rsaPublicKey = RsaKeyUtil.decodePublicKeyPem(publicKeyData);
	}

	/**
	 * Does nothing for null data. Otherwise it replaces the file named by strings[11] in
	 * GlobalUtil.configDir. A null configDir makes new File throw NullPointerException, which is
	 * logged and ends the call without writing.
	 */
	public static void writeActivationFile(byte[] serializationData) throws IOException {
		if (serializationData != null) {
			File configDir;
			try {
				configDir = new File(GlobalUtil.configDir);
			} catch (NullPointerException e) {
				log.error(configDirNullMessage);
				return;
			}

			File activationFile = new File(configDir, strings[11]);
			OutputStream fileOutputStream = null;
			try {
				// The lock is taken inside the try, so the finally block still reaches unlock when
				// opening or writing fails. Errors from close are swallowed so they cannot skip
				// the unlock.
				FeatureGate.fileLock.lock();
				fileOutputStream = new FileOutputStream(activationFile);
				fileOutputStream.write(serializationData);
			} finally {
				if (!RsaKeyUtil.flagEnabled) {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException ignored) {
						}
					}
					FeatureGate.fileLock.unlock();
				}
			}
		}
	}

	/**
	 * A one-character value is XORed with a fixed constant before unmask; longer values pass
	 * through unchanged.
	 */
	private static char[] toChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x77;
		}
		return chars;
	}

	/**
	 * XORs each char in place with one of five fixed keys, chosen by index modulo 5, and interns
	 * the result. Applying it twice restores the input.
	 */
	private static String unmask(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 86;
				break;
			case 1:
				key = 101;
				break;
			case 2:
				key = 98;
				break;
			case 3:
				key = 28;
				break;
			default:
				key = 119;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}

package com.dalralin.util.safe;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import mazz.i18n.annotation.I18NMessage;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;

import java.util.Base64;

/**
 * RSA key management utils.
 * 
 */
public class RsaKeyUtil {

	public static final int ZERO = 0;
	public static final int ENCRYPT_MODE = 1;
	public static final int IV_LENGTH = 16;
	public static final int SHA1_LENGTH = 20;
	public static final int DEFAULT_KEY_SIZE = 2048;
	public static final int BLOWFISH_BLOCK_BITS = 64;
	public static final int AES_KEY_LENGTH = 32;
	public static final int BLOWFISH_MAX_KEY_BITS = 448;
	public static final int BYTE_BITS = 8;
	public static final String unusedStringJ;
	public static final String unusedStringK;
	public static final String KEY_PATH_PROPERTY;
	public static final String PBE_ALGORITHM;
	public static final String unusedStringN;
	public static final String unusedStringO;
	public static final String KEY_ALGORITHM;
	public static final String DIGEST_ALGORITHM;
	public static final String unusedStringR;
	public static final String CIPHER_TRANSFORM;
	public static final String PUBLIC_KEY_TYPE;
	public static final String PEM_KEY_TYPE;
	public static final String unusedStringV;
	public static final String unusedStringW;
	public static final String unusedStringX;
	public static final String PEM_BEGIN_PREFIX;
	public static final String PEM_DASHES;
	public static final String PEM_END_PREFIX;
	public static final String TRADITIONAL_BEGIN_MARKER;
	public static final String TRADITIONAL_END_MARKER;
	/** cached KeyPair */
	private static KeyPair cachedKeyPair;
	@I18NMessage("Error generating new key pair: key size ({0}) invalid.")
	public static final String KEY_SIZE_ERROR;
	@I18NMessage("Internal error generating new key pair.")
	public static final String KEY_PAIR_GENERATION_ERROR;
	@I18NMessage("Invalid key, failed decoding. Invalid header.")
	public static final String INVALID_HEADER_ERROR;
	@I18NMessage("Invalid key, failed decoding. Invalid footer.")
	public static final String INVALID_FOOTER_ERROR;
	@I18NMessage("Invalid key, failed decoding.")
	public static final String KEY_DECODE_ERROR;
	@I18NMessage("Internal error decoding key.")
	public static final String KEY_DECODE_INTERNAL_ERROR;
	@I18NMessage("Invalid key, failed pkcs8 decoding.")
	public static final String PKCS8_DECODE_ERROR;
	@I18NMessage("Invalid key, failed PEM decoding.")
	public static final String PEM_DECODE_ERROR;
	@I18NMessage("Internal error encoding key.")
	public static final String KEY_ENCODE_ERROR;
	@I18NMessage("Internal error encrypting bytes.")
	public static final String ENCRYPT_BYTES_ERROR;
	@I18NMessage("Internal error decrypting bytes.")
	public static final String DECRYPT_BYTES_ERROR;
	@I18NMessage("Failed passphrase.")
	public static final String PASSPHRASE_ERROR;
	@I18NMessage("Key path ({0}) not found.")
	public static final String KEY_PATH_NOT_FOUND_ERROR;
	@I18NMessage("File name is null.")
	public static final String FILE_NAME_NULL_ERROR;
	@I18NMessage("Failed to open ({0}).")
	public static final String FILE_OPEN_ERROR;
	@I18NMessage("Error reading key from file ({0}).")
	public static final String KEY_READ_ERROR;
	@I18NMessage("Error reading key msg from file ({0}).")
	public static final String KEY_MESSAGE_READ_ERROR;
	@I18NMessage("Internal error initializing blowfish cipher.")
	public static final String CIPHER_INIT_ERROR;
	@I18NMessage("Internal error getting RSA key.")
	public static final String RSA_KEY_ERROR;
	@I18NMessage("Encryption type unknown.")
	public static final String UNKNOWN_ENCRYPTION_TYPE_ERROR;
	@I18NMessage("Error generating public key from private key")
	public static final String PUBLIC_FROM_PRIVATE_ERROR;
	@I18NMessage("Unsupported Private Key Format")
	public static final String UNSUPPORTED_KEY_FORMAT_ERROR;
	@I18NMessage("Invalid key, failed traditional RSA decoding")
	public static final String TRADITIONAL_DECODE_ERROR;
	@I18NMessage("Internal error generating key.")
	public static final String KEY_GENERATION_ERROR;
	public static final byte[] salt;
	public static final int PBE_ITERATION_COUNT = 25;
	public static boolean flagEnabled;
	public static boolean never;
	private static final String[] stringTable;

	static {
		PEM_DECODE_ERROR = decode("");
		KEY_PAIR_GENERATION_ERROR = decode("");
		PEM_DASHES = decode("");
		unusedStringW = decode("");
		UNSUPPORTED_KEY_FORMAT_ERROR = decode("");
		KEY_MESSAGE_READ_ERROR = decode("");
		KEY_SIZE_ERROR = decode("");
		PEM_KEY_TYPE = decode("");
		KEY_PATH_PROPERTY = decode("");
		CIPHER_TRANSFORM = decode("");
		unusedStringN = decode("");
		DIGEST_ALGORITHM = decode("");
		PASSPHRASE_ERROR = decode("");
		PEM_BEGIN_PREFIX = decode("");
		CIPHER_INIT_ERROR = decode("");
		KEY_DECODE_INTERNAL_ERROR = decode("");
		KEY_PATH_NOT_FOUND_ERROR = decode("");
		KEY_DECODE_ERROR = decode("");
		unusedStringJ = decode("");
		unusedStringV = decode("");
		KEY_ENCODE_ERROR = decode("");
		unusedStringO = decode("");
		unusedStringR = decode("");
		PUBLIC_KEY_TYPE = decode("");
		TRADITIONAL_END_MARKER = decode("");
		KEY_ALGORITHM = decode("");
		INVALID_FOOTER_ERROR = decode("");
		unusedStringK = decode("");
		PEM_END_PREFIX = decode("");
		TRADITIONAL_BEGIN_MARKER = decode("");
		FILE_NAME_NULL_ERROR = decode("");
		unusedStringX = decode("");
		RSA_KEY_ERROR = decode("");
		UNKNOWN_ENCRYPTION_TYPE_ERROR = decode("");
		PUBLIC_FROM_PRIVATE_ERROR = decode("");
		KEY_GENERATION_ERROR = decode("");
		FILE_OPEN_ERROR = decode("");
		ENCRYPT_BYTES_ERROR = decode("");
		INVALID_HEADER_ERROR = decode("");
		PKCS8_DECODE_ERROR = decode("");
		DECRYPT_BYTES_ERROR = decode("");
		PBE_ALGORITHM = decode("");
		KEY_READ_ERROR = decode("");
		TRADITIONAL_DECODE_ERROR = decode("");

		final String[] table = new String[3];
		table[0] = decode("");
		table[1] = decode("");
		table[2] = decode("");
		stringTable = table;
		cachedKeyPair = null;
		salt = new byte[]{};
	}

	/**
	 * Reverses the XOR masking applied to the embedded string constants.
	 */
	private static String decode(final String masked) {
		final char[] c = masked.toCharArray();
		for (int i = 0; i < c.length; ++i) {
			final int mask;
			switch (i % 5) {
				case 0:
					mask = 106;
					break;
				case 1:
					mask = 22;
					break;
				case 2:
					mask = 34;
					break;
				case 3:
					mask = 90;
					break;
				default:
					mask = 81;
					break;
			}
			c[i] = (char) (c[i] ^ mask);
		}
		return new String(c).intern();
	}

	/**
	 * Generate a new RSA keypair.
	 * 
	 * @param keysize
	 *            size of the public modulus.
	 * @return new key pair
	 * @throws CryptoException
	 *             invalid key size, or unknown algorithm
	 */
	public static KeyPair generateKeyPair(int keysize) throws CryptoException {
		try {
			final KeyPairGenerator keygen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
			try {
				keygen.initialize(keysize);
			} catch (InvalidParameterException e) {
				throw new CryptoException(e, KEY_SIZE_ERROR, keysize);
			}
			return keygen.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e, KEY_PAIR_GENERATION_ERROR);
		}
	}

	/**
	 * Generate a new 2048-bit RSA keypair.
	 * 
	 * @return new key pair
	 * @throws CryptoException
	 *             unknown algorithm
	 */
	public static KeyPair generateDefaultKeyPair() throws CryptoException {
		return generateKeyPair(DEFAULT_KEY_SIZE);
	}

	private static byte[] decodePemSection(final String keyspec_pem, final String begin, final String end) throws CryptoException {
		final Base64.Decoder dec = Base64.getMimeDecoder();

		// find key value
		int beginIx = keyspec_pem.indexOf(begin);
		if (beginIx < 0) {
			throw new CryptoException(INVALID_HEADER_ERROR);
		}
		beginIx += begin.length(); // advance beyond header
		final int endIx = keyspec_pem.indexOf(end, beginIx);
		if (endIx <= beginIx) {
			throw new CryptoException(INVALID_FOOTER_ERROR);
		}

		try {
			return dec.decode(keyspec_pem.substring(beginIx, endIx));
		} catch (IllegalArgumentException e) {
			throw new CryptoException(e, KEY_DECODE_ERROR);
		}
	}

	/**
	 * Translate secret key in PEM format to KeyPair.
	 * 
	 * @param keyspec_pem
	 *            PEM-encoded private key
	 * @return KeyPair containing existing private value and derived public
	 *         value.
	 * @throws CryptoException
	 *             if key format invalid, or NoSuchAlgorithm
	 */
	public static KeyPair decodePrivateKeyPem(final String keyspec_pem) throws CryptoException {
		final StringBuffer begin = new StringBuffer();
		final StringBuffer end = new StringBuffer();
		begin.append(PEM_BEGIN_PREFIX).append(PEM_KEY_TYPE).append(PEM_DASHES);
		end.append(PEM_END_PREFIX).append(PEM_KEY_TYPE).append(PEM_DASHES);

		// decode PEM-wrapped key
		byte[] der = decodePemSection(keyspec_pem, begin.toString(), end.toString());

		// now decode PKCS#8 DER-encoded key
		final PKCS8EncodedKeySpec keyspec_enc = new PKCS8EncodedKeySpec(der);

		KeyFactory keyfac;
		try {
			keyfac = KeyFactory.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e, KEY_DECODE_INTERNAL_ERROR);
		}

		try {
			final PrivateKey privkey = keyfac.generatePrivate(keyspec_enc);
			final RSAPrivateCrtKeySpec privspec = keyfac.getKeySpec(privkey, RSAPrivateCrtKeySpec.class);
			final PublicKey pubkey = keyfac.generatePublic(new RSAPublicKeySpec(privspec.getModulus(), privspec.getPublicExponent()));

			return new KeyPair(pubkey, privkey);
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(e, PKCS8_DECODE_ERROR);
		}
	}

	/**
	 * Translate public key in PEM format to PublicKey.
	 * 
	 * @param keyspec_pem
	 *            PEM-encoded public key
	 * @return public key.
	 * @throws CryptoException
	 *             if key format invalid, or NoSuchAlgorithm
	 */
	public static PublicKey decodePublicKeyPem(final String keyspec_pem) throws CryptoException {
		final StringBuffer begin = new StringBuffer();
		final StringBuffer end = new StringBuffer();
		begin.append(PEM_BEGIN_PREFIX).append(PUBLIC_KEY_TYPE).append(PEM_DASHES);
		end.append(PEM_END_PREFIX).append(PUBLIC_KEY_TYPE).append(PEM_DASHES);

		// decode PEM-wrapped key
		byte[] der = decodePemSection(keyspec_pem, begin.toString(), end.toString());

		// now decode X.509 DER-encoded key
		final X509EncodedKeySpec keyspec_enc = new X509EncodedKeySpec(der);

		KeyFactory keyfac;
		try {
			keyfac = KeyFactory.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e, KEY_DECODE_INTERNAL_ERROR);
		}

		try {
			final PublicKey pubkey = keyfac.generatePublic(keyspec_enc);

			return pubkey;
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(e, PEM_DECODE_ERROR);
		}
	}

	/**
	 * Encode Base64.
	 * 
	 * @param der
	 *            DER bytes of key.
	 * @return Base64 encoded key in a String.
	 */
	public static String encodeBase64(final byte[] der) {
		final Base64.Encoder enc = Base64.getMimeEncoder();
		return enc.encodeToString(der);
	}

	/**
	 * Wrap DER encoded byte array with a PEM header and footer.
	 * 
	 * @param der
	 *            DER bytes of key.
	 * @param header
	 *            PEM header.
	 * @param footer
	 *            PEM footer.
	 * @return PEM wrapped key in a String.
	 */
	public static String wrapPem(final byte[] der, final String header, final String footer) {
		final StringBuffer keyspec_pem = new StringBuffer();
		final String keyspec_b64 = encodeBase64(der);

		keyspec_pem.append(header).append("\n");
		keyspec_pem.append(keyspec_b64);
		keyspec_pem.append("\n").append(footer);

		return keyspec_pem.toString();
	}

	/**
	 * Translate private key to PEM format.
	 * 
	 * @param privkey
	 *            private key.
	 * @return secret key in PEM-encoded text.
	 * @throws CryptoException
	 *             if key spec invalid, or unknown algorithm
	 */
	public static String encodePrivateKeyPem(final PrivateKey privkey) throws CryptoException {
		final StringBuffer begin = new StringBuffer();
		final StringBuffer end = new StringBuffer();
		begin.append(PEM_BEGIN_PREFIX).append(PEM_KEY_TYPE).append(PEM_DASHES);
		end.append(PEM_END_PREFIX).append(PEM_KEY_TYPE).append(PEM_DASHES);

		// encode key PKCS#8-style
		KeyFactory keyfac;
		try {
			keyfac = KeyFactory.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e, KEY_ENCODE_ERROR);
		}

		PKCS8EncodedKeySpec keyspec_enc;
		try {
			keyspec_enc = keyfac.getKeySpec(privkey, PKCS8EncodedKeySpec.class);
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(e, KEY_ENCODE_ERROR);
		}

		// wrap PKCS#8 form in PEM
		final byte[] der = keyspec_enc.getEncoded();
		return wrapPem(der, begin.toString(), end.toString());
	}

	/**
	 * Encode public key as Base64.
	 * 
	 * @param pubkey
	 *            public key.
	 * @return public key in Base64 encoded text.
	 * @throws CryptoException
	 *             if key spec invalid, or unknown algorithm
	 */
	public static String encodePublicKeyPem(final PublicKey pubkey) throws CryptoException {
		final byte[] der = getPublicKeyEncoded(pubkey);
		return encodeBase64(der);
	}

	/**
	 * Encode public key to X.509 DER format.
	 * 
	 * @param pubkey
	 *            PublicKey.
	 * @return public key as a byte array.
	 * @throws CryptoException
	 *             if unknown algorithm.
	 */
	public static byte[] getPublicKeyEncoded(final PublicKey pubkey) throws CryptoException {
		final KeyFactory keyfac;
		try {
			keyfac = KeyFactory.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e, KEY_ENCODE_ERROR);
		}
		X509EncodedKeySpec keyspec_pub;
		try {
			keyspec_pub = keyfac.getKeySpec(pubkey, X509EncodedKeySpec.class);
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(e, KEY_ENCODE_ERROR);
		}
		return keyspec_pub.getEncoded();
	}

	/**
	 * Encode public key to PEM-wrapped X.509 DER format.
	 * 
	 * @param pubkey
	 *            PublicKey.
	 * @return public key in pem wrapped string.
	 * @throws CryptoException
	 *             if unknown algorithm.
	 */
	public static String encodePublicKeyLegacyPem(final PublicKey pubkey) throws CryptoException {
		final StringBuffer begin = new StringBuffer();
		final StringBuffer end = new StringBuffer();
		begin.append(PEM_BEGIN_PREFIX).append(PUBLIC_KEY_TYPE).append(PEM_DASHES);
		end.append(PEM_END_PREFIX).append(PUBLIC_KEY_TYPE).append(PEM_DASHES);
		final byte[] der = getPublicKeyEncoded(pubkey);
		return wrapPem(der, begin.toString(), end.toString());
	}

	/**
	 * Encrypt a string using a secret password or passphrase.
	 * 
	 * @param message
	 *            string message.
	 * @param passphrase
	 *            password.
	 * @return password-encrypted bytes.
	 * @throws CryptoException
	 *             if cipher initialization failed, or initialization error.
	 */
	public static byte[] encryptWithPassphrase(final String message, final char[] passphrase) throws CryptoException {
		final PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, PBE_ITERATION_COUNT);
		try {
			final PBEKeySpec pbeKeySpec = new PBEKeySpec(passphrase);
			final SecretKeyFactory keyFac = SecretKeyFactory.getInstance(PBE_ALGORITHM);
			final SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
			final Cipher pbeCipher = Cipher.getInstance(PBE_ALGORITHM);
			pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
			return pbeCipher.doFinal(message.getBytes());
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e, ENCRYPT_BYTES_ERROR);
		}
	}

	/**
	 * Decrypt a string using a secret password or passphrase.
	 * 
	 * @param encrypted
	 *            encrypted bytes.
	 * @param passphrase
	 *            password.
	 * @return decrypted string.
	 * @throws CryptoException
	 *             if cipher initialization failed, bad passphrase, or
	 *             initialization error.
	 */
	public static String decryptWithPassphrase(final byte[] encrypted, final char[] passphrase) throws CryptoException {
		final PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, PBE_ITERATION_COUNT);
		Cipher pbeCipher;
		try {
			final PBEKeySpec pbeKeySpec = new PBEKeySpec(passphrase);
			final SecretKeyFactory keyFac = SecretKeyFactory.getInstance(PBE_ALGORITHM);
			final SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
			pbeCipher = Cipher.getInstance(PBE_ALGORITHM);
			pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e, DECRYPT_BYTES_ERROR);
		}
		try {
			return new String(pbeCipher.doFinal(encrypted));
		} catch (GeneralSecurityException e) {
			throw new CryptoException(PASSPHRASE_ERROR);
		}
	}

	/**
	 * Encrypt a private key using a secret password or passphrase.
	 * 
	 * @param privkey
	 *            private key to be protected.
	 * @param passphrase
	 *            password.
	 * @return password-encrypted bytes.
	 * @throws CryptoException
	 *             if cipher initialization failed, or initialization error.
	 */
	public static byte[] encryptPrivateKey(final PrivateKey privkey, char[] passphrase) throws CryptoException {
		final String key_pem = encodePrivateKeyPem(privkey);
		return encryptWithPassphrase(key_pem, passphrase);
	}

	/**
	 * Decrypt a private key using a secret password or passphrase.
	 * 
	 * @param privkey_enc
	 *            password-encrypted private key bytes.
	 * @param passphrase
	 *            password.
	 * @return KeyPair containing the private key and derived public key.
	 * @throws CryptoException
	 *             if cipher initialization failed, bad passphrase, or
	 *             initialization error.
	 */
	public static KeyPair decryptPrivateKey(final byte[] privkey_enc, char[] passphrase) throws CryptoException {
		final String key_pem = decryptWithPassphrase(privkey_enc, passphrase);
		return decodePrivateKeyPem(key_pem);
	}

	/**
	 * Get the local private key.
	 * 
	 * @return private-public KeyPair.
	 */
	public static KeyPair loadDefaultKeyPair() throws CryptoException {
		FileInputStream privis = null;
		if (cachedKeyPair != null) {
			return cachedKeyPair;
		}
		final String privateKeyPath = System.getProperty(KEY_PATH_PROPERTY);
		if (privateKeyPath == null) {
			throw new CryptoException(KEY_PATH_NOT_FOUND_ERROR, KEY_PATH_PROPERTY);
		}
		File privateKeyFile;
		try {
			privateKeyFile = new File(privateKeyPath);
		} catch (NullPointerException e) {
			throw new CryptoException(e, FILE_NAME_NULL_ERROR);
		}
		try {
			try {
				privis = new FileInputStream(privateKeyFile);
			} catch (FileNotFoundException e) {
				throw new CryptoException(e, FILE_OPEN_ERROR, privateKeyPath);
			} catch (SecurityException e) {
				throw new CryptoException(e, FILE_OPEN_ERROR, privateKeyPath);
			}
			final String keyspec_pem;
			try {
				final byte[] key_pem = new byte[privis.available()];
				privis.read(key_pem);
				keyspec_pem = new String(key_pem);
			} catch (IOException e) {
				throw new CryptoException(e, KEY_READ_ERROR, privateKeyPath);
			}
			cachedKeyPair = decodePrivateKeyPem(keyspec_pem);
		} finally {
			Util.closeStream(privis);
		}
		return cachedKeyPair;
	}

	/**
	 * Read an encrypted key (message) file and return inflated SessionKey.
	 * 
	 * @param keypair
	 *            KeyPair containing private value.
	 * @param encryptedKeyPath
	 *            path to the encrypted key file
	 * @return existing session key.
	 * @throws CryptoException
	 *             if file not found or unreadable, or session key creation
	 *             failed
	 */
	public static SessionKey readEncryptedKeyFile(final KeyPair keypair, final String encryptedKeyPath) throws CryptoException {
		byte[] keyMessage;
		FileInputStream msgis = null;
		File msgFile;
		try {
			msgFile = new File(encryptedKeyPath);
		} catch (NullPointerException e) {
			throw new CryptoException(e, FILE_NAME_NULL_ERROR);
		}
		try {
			try {
				msgis = new FileInputStream(msgFile);
			} catch (FileNotFoundException e) {
				throw new CryptoException(e, FILE_OPEN_ERROR, encryptedKeyPath);
			} catch (SecurityException e) {
				throw new CryptoException(e, FILE_OPEN_ERROR, encryptedKeyPath);
			}
			try {
				keyMessage = new byte[msgis.available()];
				msgis.read(keyMessage);
			} catch (IOException e) {
				throw new CryptoException(e, KEY_MESSAGE_READ_ERROR, encryptedKeyPath);
			}
		} finally {
			Util.closeStream(msgis);
		}
		return new SessionKey(keypair.getPrivate(), keyMessage, ZERO, keyMessage.length);
	}

	/**
	 * Create a new Cipher for session key and encrypt or decrypt mode.
	 * 
	 * @param sessionKey
	 *            existing SessionKey.
	 * @param input
	 *            true for encryption, false for decryption
	 * @return initialized cipher
	 * @throws CryptoException
	 */
	public static Cipher createCipher(final SessionKey sessionKey, final boolean input) throws CryptoException {
		final boolean flag = flagEnabled;
		try {
			final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);
			final IvParameterSpec ivspec = new IvParameterSpec(sessionKey.getIv());
			final int mode;
			if (!flag) {
				mode = input ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			} else {
				mode = input ? Cipher.ENCRYPT_MODE : 0;
			}
			cipher.init(mode, sessionKey.getSecretKey(), ivspec);
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e, CIPHER_INIT_ERROR);
		}
	}

	/**
	 * Return public key specification.
	 * 
	 * @param publicKey
	 *            public key.
	 * @return RSA public key specification.
	 * @throws CryptoException
	 */
	public static RSAPublicKeySpec getPublicKeySpec(final PublicKey publicKey) throws CryptoException {
		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e, KEY_DECODE_INTERNAL_ERROR);
		}
		try {
			return keyFactory.getKeySpec(publicKey, RSAPublicKeySpec.class);
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(e, RSA_KEY_ERROR);
		}
	}

	/**
	 * Create public key from public key specification.
	 * 
	 * @param publicKeySpec
	 *            public key specification.
	 * @return RSA public key.
	 * @throws CryptoException
	 */
	public static PublicKey generatePublicKey(final RSAPublicKeySpec publicKeySpec) throws CryptoException {
		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e, KEY_DECODE_INTERNAL_ERROR);
		}
		try {
			return keyFactory.generatePublic(publicKeySpec);
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(e, RSA_KEY_ERROR);
		}
	}

	/**
	 * Create public key from components.
	 * 
	 * @param modulus
	 *            public key modulus.
	 * @param exponent
	 *            public key exponent.
	 * @return RSA public key.
	 * @throws CryptoException
	 */
	public static PublicKey createPublicKey(final BigInteger modulus, final long exponent) throws CryptoException {
		return generatePublicKey(new RSAPublicKeySpec(modulus, BigInteger.valueOf(exponent)));
	}

	/**
	 * Encryption block size.
	 * 
	 * @param encryptionType
	 * @return block size for the encryption type.
	 * @throws InvalidArgumentException
	 *             if encryption type is unknown.
	 */
	public static final int toBlockSize(final int encryptionType) throws InvalidArgumentException {
		final boolean flag = flagEnabled;
		if (flag) {
			return encryptionType;
		}
		if (encryptionType == 0) {
			return 0;
		}
		if (encryptionType != 1) {
			throw new InvalidArgumentException(UNKNOWN_ENCRYPTION_TYPE_ERROR);
		}
		return 8;
	}

	/**
	 * Derive public key from private key.
	 * @param privateKey private key.
	 * @return public key.
	 * @throws CryptoException if derivation failed.
	 */
	public static PublicKey derivePublicKey(final PrivateKey privateKey) throws CryptoException {
		KeyFactory keyfac;
		try {
			keyfac = KeyFactory.getInstance(KEY_ALGORITHM);
			final RSAPrivateCrtKeySpec privspec = keyfac.getKeySpec(privateKey, RSAPrivateCrtKeySpec.class);
			return keyfac.generatePublic(new RSAPublicKeySpec(privspec.getModulus(), privspec.getPublicExponent()));
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e, PUBLIC_FROM_PRIVATE_ERROR);
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(e, PUBLIC_FROM_PRIVATE_ERROR);
		}
	}

	/**
	 * Parse a private key in PKCS#8 PEM or traditional RSA format.
	 * 
	 * @param key
	 *            PEM-encoded private key.
	 * @return private key.
	 * @throws CryptoException
	 *             if the key format is unsupported or decoding failed.
	 */
	public static PrivateKey parsePrivateKey(final String key) throws CryptoException {
		final boolean flag = flagEnabled;
		boolean matches = key.startsWith(stringTable[2]);
		if (!flag) {
			if (matches) {
				return decodePrivateKeyPem(key).getPrivate();
			}
			matches = key.startsWith(TRADITIONAL_BEGIN_MARKER);
		}
		if (!matches) {
			throw new CryptoException(UNSUPPORTED_KEY_FORMAT_ERROR);
		}
		return decodeTraditionalKeyPair(key).getPrivate();
	}

	/**
	 * Traditional RSA private key format decoder. Derives the public
	 * modulus, and generates a KeyPair.
	 * 
	 * @param keyspec_pem
	 *            key in traditional RSA private key format.
	 * @return KeyPair containing both private and public key.
	 * @throws CryptoException
	 */
	public static KeyPair decodeTraditionalKeyPair(final String keyspec_pem) throws CryptoException {
		KeyFactory keyfactory;
		PrivateKey privateKey;
		PublicKey publicKey;

		try {
			// Decode PEM DER bytes.
			final byte[] der = decodePemSection(keyspec_pem, TRADITIONAL_BEGIN_MARKER, TRADITIONAL_END_MARKER);

			// Parse the traditional key structures.
			final ASN1InputStream asn1in = new ASN1InputStream(new ByteArrayInputStream(der));
			final RSAPrivateKeyStructure keyStructure = new RSAPrivateKeyStructure((ASN1Sequence) asn1in.readObject());

			final RSAPrivateCrtKeySpec privSpec = new RSAPrivateCrtKeySpec(keyStructure.getModulus(), keyStructure.getPublicExponent(),
					keyStructure.getPrivateExponent(), keyStructure.getPrime1(), keyStructure.getPrime2(), keyStructure.getExponent1(),
					keyStructure.getExponent2(), keyStructure.getCoefficient());
			keyfactory = KeyFactory.getInstance(KEY_ALGORITHM);
			privateKey = keyfactory.generatePrivate(privSpec);

			// Derive modulus and generate public key.
			publicKey = derivePublicKey(privateKey);

		} catch (final IOException e) {
			String errorMessage = e.getMessage();
			if (!flagEnabled && errorMessage == null) {
				errorMessage = "";
			}
			throw new CryptoException(e, KEY_DECODE_INTERNAL_ERROR);
		} catch (InvalidKeySpecException e) {
			throw new CryptoException(e, TRADITIONAL_DECODE_ERROR);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e, KEY_DECODE_INTERNAL_ERROR);
		}
		return new KeyPair(publicKey, privateKey);
	}

	/**
	 * Load one of the embedded public keys.
	 * 
	 * @param loc
	 *            0 for the first embedded key, any other value for the second
	 * @return the public key, or null if decoding failed
	 */
	public static PublicKey loadPublicKeyVariant(int loc) {
		PublicKey pck = null;
		try {
			if (loc == 0) {
				pck = decodePublicKeyPem(stringTable[0]);
			} else {
				pck = decodePublicKeyPem(stringTable[1]);
			}
		} catch (CryptoException e2) {
			e2.printStackTrace();
		}
		return pck;
	}

	/**
	 * Load the first embedded public key.
	 * 
	 * @return the public key, or null if decoding failed
	 */
	public static PublicKey loadDefaultPublicKey() {
		PublicKey pck = null;
		try {
			pck = decodePublicKeyPem(stringTable[0]);
		} catch (CryptoException e2) {
			e2.printStackTrace();
		}
		return pck;
	}

	/**
	 * @param filename
	 * @return public key.
	 * @throws CryptoException
	 *             if unable to read or decode public key.
	 */
	public static PublicKey loadPublicKeyFile(final String filename) throws CryptoException {
		InputStream pubis = null;
		PublicKey pubkey;
		final File publicKeyFile;
		try {
			publicKeyFile = new File(filename);
		} catch (NullPointerException e) {
			throw new CryptoException(e, FILE_NAME_NULL_ERROR);
		}
		try {
			try {
				pubis = new FileInputStream(publicKeyFile);
			} catch (FileNotFoundException e) {
				throw new CryptoException(e, FILE_OPEN_ERROR, filename);
			} catch (SecurityException e) {
				throw new CryptoException(e, FILE_OPEN_ERROR, filename);
			}
			final String keyspec_pem;
			try {
				final byte[] key_pem = new byte[pubis.available()];
				pubis.read(key_pem, 0, key_pem.length);
				keyspec_pem = new String(key_pem);
				pubkey = decodePublicKeyPem(keyspec_pem);
			} catch (IOException e) {
				throw new CryptoException(e, KEY_MESSAGE_READ_ERROR, filename);
			}
		} finally {
			Util.closeStream(pubis);
		}
		return pubkey;
	}

	/**
	 * Computes for a given publicKey a digest using the corresponding algorithm.
	 * @param key a RSA public key
	 * @return Digest bytes packed in an array of bytes.
	 * @throws CryptoException if the Algorithm for the given key is not known.
	 */
	public static byte[] getKeyDigest(final PublicKey key) throws CryptoException {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e, KEY_GENERATION_ERROR);
		}
		digest.reset();
		digest.update(key.getEncoded());
		return digest.digest();
	}

	/**
	 * Determine if a public key matches a digest.
	 * @param keyToVerify the key to check against the digest.
	 * @param digestBytes the digest to check against the key.
	 * @return true if digest matches key digest, false otherwise.
	 * @throws CryptoException Internal errors
	 */
	public static boolean keyMatchesDigest(final PublicKey keyToVerify, final byte[] digestBytes) throws CryptoException {
		final byte[] keyDigest = getKeyDigest(keyToVerify);
		return Arrays.equals(keyDigest, digestBytes);
	}
}

/*
 * Creates a random symmetric key and IV, and moves them between parties as one asymmetrically
 * encrypted header. The first constructor draws the key and IV from SecureRandom. encryptHeader
 * then calls serializeHeader, which lays out the type, key length, key, IV length, IV and a digest
 * of those fields, and encrypts the result with a public key. The second constructor reverses this
 * with the private key: it walks the same layout with bounds checks, recomputes the digest and
 * accepts only type 1. The static block fills every message field and the strings table before
 * either constructor can run.
 */
package com.dalralin.util.safe;

import com.dalralin.util.Util;
import com.dalralin.util.UtilException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * A randomly generated symmetric session key. The key and its IV can be serialized
 * together with a digest of their contents and encrypted with a public key, and
 * restored from such data with the matching private key.
 */
public class SessionKey {
    /**
     * Assigned last in the static block, after the message strings it logs are ready.
     */
    private static final Logger log;
    /**
     * Encryption type; 1 is the only value either constructor accepts.
     */
    private int type;
    /**
     * Key length in bits; the reading constructor derives it as keySizeBytes times 8.
     */
    private int keySize;
    /**
     * Key length in bytes, written to and read from the header as a two-byte field.
     */
    private int keySizeBytes;
    /**
     * IV length in bytes; 8 for generated keys, and taken from the header for read keys.
     */
    private int ivSize;
    private byte[] keyBytes;
    /**
     * Wraps keyBytes for use with a Cipher; built only after keyBytes is filled.
     */
    private SecretKeySpec secretKey;
    private byte[] iv;
    /**
     * Digest over the serialized header fields; null on a generated key until serializeHeader
     * runs, and copied from the header on a read key.
     */
    private byte[] digest;
    /**
     * Each message field below gets its value from the static block, not from its annotation.
     */
    @I18NMessage("Invalid encryption type specified.")
    public static final String invalidTypeMessage;
    @I18NMessage("Invalid key size ({0}).")
    public static final String invalidKeySizeMessage;
    @I18NMessage("Internal error generating new key.")
    public static final String keyGenErrorMessage;
    @I18NMessage("Internal error decrypting session key.")
    public static final String decryptErrorMessage;
    @I18NMessage("{0} bytes found after decrypting key msg.")
    public static final String extraBytesMessage;
    @I18NMessage("Error reading session key, corrupt.")
    public static final String corruptKeyMessage;
    @I18NMessage("({0}) type found in key msg.")
    public static final String typeFoundMessage;
    @I18NMessage("({0}) keySizeBytes found in key msg.")
    public static final String keySizeBytesFoundMessage;
    @I18NMessage("({0}) ivSize found in key msg.")
    public static final String ivSizeFoundMessage;
    @I18NMessage("Found ({0}) bytes of extra data in session key.")
    public static final String extraSessionDataMessage;
    @I18NMessage("Internal error reading session key.")
    public static final String readErrorMessage;
    @I18NMessage("Found SHA-1 hash ({0}) and expected ({1}).")
    public static final String hashMismatchMessage;
    @I18NMessage("Unsupported or invalid encryption type found in session key.")
    public static final String unsupportedTypeMessage;
    @I18NMessage("Internal error encrypting session key.")
    public static final String encryptErrorMessage;
    @I18NMessage("Internal error writing session key.")
    public static final String writeErrorMessage;
    public static int sharedCounter;
    /**
     * Algorithm names and toString labels, filled from the last 11 decoded entries. Index 7 names
     * the digest, 8 the header cipher, 9 the secret key algorithm and 10 the random source, while
     * 0 to 6 prefix the toString fields.
     */
    private static final String[] strings;

    /**
     * Generates a fresh key. Only type 1 with a 128-bit key passes, so a new key always has 16 key
     * bytes and an 8-byte IV.
     */
    public SessionKey(int type, int keySize) throws CryptoException {
        // Only encryption type 1 is supported.
        if (type != 1) {
            throw new CryptoException(invalidTypeMessage);
        }

        this.type = type;

        if (keySize != 128) {
            throw new CryptoException(invalidKeySizeMessage, Integer.valueOf(keySize));
        }

        this.keySize = keySize;
        // 128 / 8 gives 16 key bytes.
        this.keySizeBytes = keySize / 8;
        this.iv = new byte[8];
        this.ivSize = this.iv.length;
        this.keyBytes = new byte[this.keySizeBytes];
        SecureRandom random;

        try {
            // A missing random algorithm is reported as keyGenErrorMessage with the cause
            // attached.
            random = SecureRandom.getInstance(strings[10]);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e, keyGenErrorMessage);
        }

        // The IV is drawn before the key; both come from the same generator.
        random.nextBytes(this.iv);
        random.nextBytes(this.keyBytes);
        
        //Create an instance or the SecretKeySpec. We will use this
        //to initialize an instance of the Cipher.
        this.secretKey = new SecretKeySpec(this.keyBytes, strings[9]);
        // Left null so that getDigest serializes the header on first use.
        this.digest = null;
    }

    /**
     * Restores a key from data[offset, offset + length) as produced by encryptHeader with the
     * matching public key. Each field is checked against the bytes that remain before it is
     * copied, so short input fails with corruptKeyMessage instead of reading past the array.
     */
    public SessionKey(PrivateKey recipientKey, byte[] data, int offset,
                      int length) throws CryptoException {
        //Get an instance of the digest class so we can verify that
        //the header wasn't tampered with or corrupted.
        MessageDigest messageDigest;

        try {
            // Both setup failures, digest and cipher, are reported as decryptErrorMessage.
            messageDigest = MessageDigest.getInstance(strings[7]);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e, decryptErrorMessage);
        }

        //Get an instance of the cipher to decrypt the header.
        byte[] decryptedData;

        try {
            Cipher headerCipher = Cipher.getInstance(strings[8]);
            headerCipher.init(Cipher.DECRYPT_MODE, recipientKey);
            // A failure while initializing or running the cipher becomes decryptErrorMessage with
            // the cause attached.
            decryptedData = headerCipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e, decryptErrorMessage);
        }

        //Deserialize the key from the key data.
        int dataOffset = 0;
        int dataLength = decryptedData.length;
        byte[] digestData;

        try {
            if (log.isDebugEnabled()) {
                log.debug(extraBytesMessage, new Object[] { Integer.valueOf(dataLength) });
            }

            // Each two-byte length field needs two bytes left; an empty decryption fails here.
            if (dataLength < 2) {
                throw new CryptoException(corruptKeyMessage);
            } else {
                this.type = Util.readUnsigned16(decryptedData, dataOffset);
                dataOffset += 2;
                dataLength -= 2;
                if (log.isDebugEnabled()) {
                    log.debug(typeFoundMessage, new Object[] { Integer.valueOf(this.type) });
                }

                if (dataLength < 2) {
                    throw new CryptoException(corruptKeyMessage);
                } else {
                    this.keySizeBytes = Util.readUnsigned16(decryptedData, dataOffset);
                    dataOffset += 2;
                    dataLength -= 2;
                    if (log.isDebugEnabled()) {
                        log.debug(keySizeBytesFoundMessage, new Object[] { Integer.valueOf(this.keySizeBytes) });
                    }

                    // The key length is whatever the header states, bounded only by the bytes that
                    // remain.
                    if (dataLength < this.keySizeBytes) {
                        throw new CryptoException(corruptKeyMessage);
                    } else {
                        this.keyBytes = new byte[this.keySizeBytes];
                        System.arraycopy(decryptedData, dataOffset, this.keyBytes, 0, this.keySizeBytes);
                        dataOffset += this.keySizeBytes;
                        dataLength -= this.keySizeBytes;
                        if (dataLength < 2) {
                            throw new CryptoException(corruptKeyMessage);
                        } else {
                            this.ivSize = Util.readUnsigned16(decryptedData, dataOffset);
                            dataOffset += 2;
                            dataLength -= 2;
                            if (log.isDebugEnabled()) {
                                log.debug(ivSizeFoundMessage, new Object[] { Integer.valueOf(this.ivSize) });
                            }

                            if (dataLength < this.ivSize) {
                                throw new CryptoException(corruptKeyMessage);
                            } else {
                                this.iv = new byte[this.ivSize];
                                System.arraycopy(decryptedData, dataOffset, this.iv, 0, this.ivSize);
                                dataOffset += this.ivSize;
                                dataLength -= this.ivSize;
                                // The stored digest must fit in what is left.
                                if (dataLength < RsaKeyUtil.SHA1_LENGTH) {
                                    throw new CryptoException(corruptKeyMessage);
                                } else {
                                    digestData = new byte[RsaKeyUtil.SHA1_LENGTH];
                                    System.arraycopy(decryptedData, dataOffset, digestData, 0, RsaKeyUtil.SHA1_LENGTH);
                                    dataOffset += RsaKeyUtil.SHA1_LENGTH;
                                    dataLength -= RsaKeyUtil.SHA1_LENGTH;

                                    // Bytes after the digest are rejected and their count is
                                    // reported; the layout must end exactly at the digest.
                                    if (dataLength != 0) {
                                        throw new CryptoException(extraSessionDataMessage, Integer.valueOf(dataLength));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (UtilException e) {
            // Failures that Util reports while reading a field become readErrorMessage.
            throw new CryptoException(e, readErrorMessage);
        }

        // dataOffset now equals the decrypted length, so subtracting the digest length covers
        // exactly the fields written before the digest. For example, a 16-byte key and an 8-byte
        // IV give 2 + 2 + 16 + 2 + 8 = 30 hashed bytes.
        messageDigest.update(decryptedData, 0, dataOffset - RsaKeyUtil.SHA1_LENGTH);
        byte[] validationDigest = messageDigest.digest();

        // The digest is checked before the type, so a tampered header reports a hash mismatch even
        // when its type is also wrong.
        if (!Arrays.equals(digestData, validationDigest)) {
            throw new CryptoException(hashMismatchMessage, Util.toHex(validationDigest), Util.toHex(digestData));
        } else if (this.type != 1) {
            throw new CryptoException(unsupportedTypeMessage);
        } else {
            //Create an instance or the SecretKeySpec. We will use this
            //to initialize an instance of the Cipher.
            this.keySize = this.keySizeBytes * 8;
            this.secretKey = new SecretKeySpec(this.keyBytes, strings[9]);
            this.digest = new byte[RsaKeyUtil.SHA1_LENGTH];
            System.arraycopy(digestData, 0, this.digest, 0, RsaKeyUtil.SHA1_LENGTH);
        }
    }

    /**
     * Encrypts the serialized header with the recipient's public key; the reading constructor
     * accepts the result with the matching private key. Each call also recomputes the digest
     * field.
     */
    public byte[] encryptHeader(PublicKey key) throws CryptoException {
        //Initialize the cipher to encrypt the header.
        Cipher headerCipher;

        try {
            headerCipher = Cipher.getInstance(strings[8]);
            headerCipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e, encryptErrorMessage);
        }

        //Serialize and encrypt the header.
        byte[] headerBytes = this.serializeHeader();

        try {
            return headerCipher.doFinal(headerBytes);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e, encryptErrorMessage);
        }
    }

    /**
     * Writes the fields in the order the reading constructor parses them, then appends the digest
     * of everything written so far.
     */
    private byte[] serializeHeader() throws CryptoException {
        int dataOffset = 0;
        MessageDigest messageDigest;

        try {
            messageDigest = MessageDigest.getInstance(strings[7]);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e, encryptErrorMessage);
        }

        // headerLength also reserves room for the trailing digest, which is written after the
        // fields.
        int headerSize = this.headerLength();
        byte[] headerBytes = new byte[headerSize];

        try {
            Util.writeUnsigned16(headerBytes, dataOffset, this.type);
            dataOffset += 2;
            Util.writeUnsigned16(headerBytes, dataOffset, this.keySizeBytes);
            dataOffset += 2;
            System.arraycopy(this.keyBytes, 0, headerBytes, dataOffset, this.keySizeBytes);
            dataOffset += this.keySizeBytes;
            Util.writeUnsigned16(headerBytes, dataOffset, this.ivSize);
            dataOffset += 2;
            System.arraycopy(this.iv, 0, headerBytes, dataOffset, this.ivSize);
            dataOffset += this.ivSize;
        } catch (UtilException e) {
            throw new CryptoException(e, writeErrorMessage);
        }

        // dataOffset stops before the still-empty digest slot, matching the range the reading
        // constructor hashes.
        messageDigest.update(headerBytes, 0, dataOffset);
        this.digest = messageDigest.digest();
        // Copies RsaKeyUtil.SHA1_LENGTH bytes into the last slot, so the digest must be at least
        // that long.
        System.arraycopy(this.digest, 0, headerBytes, dataOffset, RsaKeyUtil.SHA1_LENGTH);
        return headerBytes;
    }

    /**
     * Returns the stored digest array itself. For a generated key the first call serializes the
     * header and discards the bytes.
     */
    public byte[] getDigest() throws CryptoException {
        // The digest is computed while serializing the header.
        if (null == this.digest) {
            this.serializeHeader();
        }

        return this.digest;
    }

    /**
     * Two bytes for the type, two for the key length, the key, two for the IV length, the IV and
     * the digest. For a generated key that is 4 + 16 + 2 + 8 bytes plus RsaKeyUtil.SHA1_LENGTH.
     */
    private int headerLength() {
        return 4 + this.keySizeBytes + 2 + this.ivSize + RsaKeyUtil.SHA1_LENGTH;
    }

    public int getIvSize() {
        return this.ivSize;
    }

    public SecretKeySpec getSecretKey() {
        return this.secretKey;
    }

    public int getKeySize() {
        return this.keySize;
    }

    public int getKeySizeBytes() {
        return this.keySizeBytes;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Returns the internal array, so a caller's changes reach headers serialized later.
     */
    public byte[] getKeyBytes() {
        return this.keyBytes;
    }

    public byte[] getIv() {
        return this.iv;
    }

    @Override
    public String toString() {
        // Labels come from strings[0] to strings[6]; the IV is printed in hex.
        StringBuffer buf = new StringBuffer();
        buf.append(strings[3]);
        buf.append(strings[6] + this.type);
        buf.append(strings[2] + this.keySize);
        buf.append(strings[4] + this.keySizeBytes);
        // The key itself is secret and never shown.
        buf.append(strings[1] + "<hidden>");
        buf.append(strings[5] + this.ivSize);
        buf.append(strings[0] + Util.toHex(this.iv));
        return buf.toString();
    }


    /**
     * Compares field by field, ending with SecretKeySpec equality; keySizeBytes and the digest are
     * not compared. otherKey's fields are read directly, so it must be non-null.
     */
    public boolean isSameAs(SessionKey otherKey) {
    	if (this.type != otherKey.type) {
            return false;
        } else if (this.keySize != otherKey.keySize) {
            return false;
        } else if (this.ivSize != otherKey.ivSize) {
            return false;
        } else if (!Arrays.equals(this.iv,
                otherKey.iv)) {
            return false;
        } else if (!Arrays.equals(this.keyBytes,
                otherKey.keyBytes)) {
            return false;
        } else if (!this.secretKey.equals(otherKey.secretKey)) {
            return false;
        } else {
            return true;
        }
    }

    static {
		// Encoded message keys, followed by the entries of the string table.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		
		// Each character is XORed with one of five keys chosen by its position modulo 5, so
		// position 7 uses the case-2 key. The same loop decodes both messages and table entries.
		for (int n = 0; n < encoded.length; n++) {
			char[] carray = encoded[n].toCharArray();
			int size = carray.length;
			for(int i = 0; i < size; i++) {
				int key;
				switch (i % 5) {
					case 0: key = 0x6f; break;
					case 1: key = 0x40; break;
					case 2: key = 0x5b; break;
					case 3: key = 0x14; break;
					default: key = 0x8;
				}
				carray[i] = (char) (carray[i] ^ key);
			}

			// Interned, so equal decoded strings share one instance.
			decoded[n] = new String(carray).intern();
		}

		// The first 15 decoded entries become the message fields in this fixed order, which must
		// match the order of the encoded array.
		typeFoundMessage = decoded[0];
		corruptKeyMessage = decoded[1];
		keyGenErrorMessage = decoded[2];
		hashMismatchMessage = decoded[3];
		readErrorMessage = decoded[4];
		extraSessionDataMessage = decoded[5];
		extraBytesMessage = decoded[6];
		invalidKeySizeMessage = decoded[7];
		keySizeBytesFoundMessage = decoded[8];
		writeErrorMessage = decoded[9];
		invalidTypeMessage = decoded[10];
		decryptErrorMessage = decoded[11];
		ivSizeFoundMessage = decoded[12];
		unsupportedTypeMessage = decoded[13];
		encryptErrorMessage = decoded[14];

		// The remaining 11 entries, indices 15 to 25, become the strings table.
		String[] strs = new String[11];
		System.arraycopy(decoded, 15, strs, 0, 11);
		strings = strs;
		
        // Created after the strings, so nothing earlier in this block can log.
        log = LoggerFactory.getLogger(SessionKey.class);
    }
}

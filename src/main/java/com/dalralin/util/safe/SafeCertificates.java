/*
 * Creates, stores, loads and checks X.509 certificates with their private keys in a keystore file.
 * The createCertificate overloads fill in defaults (alias, a path built from a system property, a
 * password) and end in the five-argument form. That form gets a key pair, builds a v1 certificate
 * through generateCertificate and hands it, with the key, to writeKeyStore. The saveKeyStore
 * overloads accept PEM text or key objects and also end in writeKeyStore, which writes a fresh
 * one-entry keystore. The load methods read that file back. The static initializer fills the
 * string constants and the lookup table through decode.
 */
package com.dalralin.util.safe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V1CertificateGenerator;

import java.util.Base64;

public class SafeCertificates
{

	private static Logger logger;
	/**
	 * Password used by every overload that takes none, both for the keystore file and for the key
	 * entry inside it.
	 */
	private static final String defaultPassword;
	public static final String defaultAlias;
	public static final String keyStoreType;
	/**
	 * Appended straight onto a system property in getDefaultPath, so it has to carry any path
	 * separator itself.
	 */
	public static final String keyStoreFileName;
	public static final String certificateHeader;
	public static final String certificateFooter;
	public static int counter;
	/**
	 * Indexed by purpose across the class: 0 to 3 build the distinguished names, 4 is the
	 * signature algorithm, 12 the system property key, 15 the certificate factory type, and the
	 * rest are log and exception messages.
	 */
	private static final String[] stringTable;

	/**
	 * No separator is inserted, so the result is exactly property value plus file name.
	 */
	public static String getDefaultPath()
	{
		return System.getProperty(stringTable[12]) + keyStoreFileName;
	}

	public static void createDefaultCertificate()
	{
		createCertificate(defaultAlias, getDefaultPath(), null);
	}

	public static void createCertificate(
		String alias,
		String keyStorePath,
		KeyPair keyPair)
	{
		createCertificate(alias, keyStorePath, keyPair, defaultPassword);
	}

	public static void createCertificate(
		String alias,
		String keyStorePath,
		KeyPair keyPair,
		String password)
	{
		createCertificate(alias, keyStorePath, keyPair, password, null);
	}

	public static void createCertificate(
		String alias,
		String keyStorePath,
		KeyPair keyPair,
		String password,
		String commonName)
	{
		// Warning level is used, so the creation shows up in logs at most configured levels.
		logger.warn(stringTable[13] + alias + "");
		try
		{
			// The caller's pair wins; only a null pair with RsaKeyUtil.flagEnabled false is
			// replaced by a generated default. A null pair with the flag set makes the next line
			// throw, and the catch below logs it.
			KeyPair kp = keyPair;
			if (!RsaKeyUtil.flagEnabled)
			{
				if (kp == null)
				{
					kp = RsaKeyUtil.generateDefaultKeyPair();
				}
			}
			PrivateKey privateKey = kp.getPrivate();
			PublicKey publicKey = kp.getPublic();

			//Generate the certificate
			X509Certificate certificate =
				generateCertificate(publicKey, privateKey, commonName);

			// The PEM text is built on every call, even when debug output is off.
			logger.debug(encodeCertificate(certificate));
			writeKeyStore(
				privateKey,
				certificate,
				alias,
				keyStorePath,
				password);
		} catch (Exception e1)
		{
			// Every failure, including I/O from writeKeyStore, ends here as a fatal log entry, so
			// callers of createCertificate never see an exception.
			logger.fatal(stringTable[14], e1);
		}
	}

	public static void saveKeyStore(String privateKeyPem, String certificatePem) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, CryptoException, IOException
	{
		saveKeyStore(privateKeyPem, certificatePem, defaultAlias, getDefaultPath());
	}

	public static void saveKeyStore(String privateKeyPem, String certificatePem, String alias, String path)
			throws CryptoException, CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException
	{
		// The key is parsed by RsaKeyUtil and the certificate by parseCertificate; both are stored
		// under the default password.
		PrivateKey privateKey = RsaKeyUtil.parsePrivateKey(privateKeyPem);
		X509Certificate certificate = parseCertificate(certificatePem);
		saveKeyStore(privateKey, certificate, alias, path);
	}

	/**
	 * Saves a certificate and its private key under the default alias in the default keystore.
	 * 
	 * @param key
	 * @param cert
	 * @throws java.security.KeyStoreException
	 * @throws java.security.NoSuchAlgorithmException
	 * @throws java.io.IOException
	 * @throws java.security.cert.CertificateException
	 */
	public static void saveKeyStore(
		PrivateKey key,
		X509Certificate cert)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		saveKeyStore(key, cert, defaultAlias, getDefaultPath());
	}

	public static void saveKeyStore(
		PrivateKey key,
		X509Certificate cert,
		String alias,
		String keyStorePath)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		writeKeyStore(key, cert, alias, keyStorePath, defaultPassword);
	}

	/**
	 * Stores the private key with its certificate under the alias in a new keystore,
	 * written to the given file and protected by the password.
	 * 
	 * @param key
	 * @param cert
	 * @param alias
	 * @param keyStorePath
	 * @param password
	 * @throws java.security.KeyStoreException
	 * @throws java.security.NoSuchAlgorithmException
	 * @throws java.io.IOException
	 * @throws java.security.cert.CertificateException
	 */
	public static void writeKeyStore(
		PrivateKey key,
		X509Certificate cert,
		String alias,
		String keyStorePath,
		String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		// The flag is read once, so every branch below sees the same value for this call.
		boolean z = RsaKeyUtil.flagEnabled;
		try
		{
			// A key that does not match the certificate is only logged; the keystore is still
			// written with the mismatched pair.
			verifyKeyPair(cert, key);
		} catch (SignatureException s)
		{
			logger.error(stringTable[9]);
			if (z || logger.isDebugEnabled())
			{
				logger.debug(s);
			}
		} catch (CryptoException e)
		{
			logger.error(stringTable[10], e);
		}

		//Create an empty keystore
		KeyStore keystore = KeyStore.getInstance(keyStoreType);
		// Loading with a null stream initializes an empty keystore; without it setKeyEntry throws
		// KeyStoreException.
		keystore.load(null, null);

		//Set the key entry to the PrivateKey and Certificate
		keystore.setKeyEntry(
			alias,
			key,
			password.toCharArray(),
			new Certificate[] { cert });
		
		
		// FileOutputStream truncates an existing file, so any entries already stored there are
		// replaced by this single entry.
		File file = new File(keyStorePath);
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			keystore.store(fos, password.toCharArray());
		} catch (Throwable e)
		{
			// The stream is closed before the original error is rethrown. Java's precise rethrow
			// lets a Throwable pass because the try body throws only the declared checked types.
			if(z || fos != null)
			{
				try
				{
					fos.close();
				} catch (Exception ignore)
				{
				}
			}
			throw e;
		}
		// With the flag set the method returns here, skipping the close, the log line and the
		// validity check below.
		if(z)
		{
			return;
		}
		if (fos != null)
		{
			try
			{
				fos.close();
			} catch (Exception ignore)
			{
			}
		}
		
		logger.warn(stringTable[8] + alias + stringTable[7] + file.getAbsoluteFile().getAbsolutePath());

		//Check Certificate
		try
		{
			// Expiry is checked only after the file is written, so an out-of-date certificate is
			// stored and merely warned about.
			cert.checkValidity();
		} catch (CertificateExpiredException e)
		{
			logger.warn(stringTable[6]);
		} catch (CertificateNotYetValidException e)
		{
			logger.warn(stringTable[11]);
		}
	}

	/**
	 * Loads the certificate stored under the default alias in the default keystore.
	 * 
	 * @throws java.security.NoSuchAlgorithmException
	 * @throws java.security.cert.CertificateException
	 * @throws java.security.KeyStoreException
	 * @throws java.io.IOException
	 */
	public static Certificate getDefaultCertificate()
			throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException
	{
		return loadCertificate(defaultAlias, getDefaultPath());
	}

	public static Certificate loadCertificate(String alias, String keyStorePath)
			throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException
	{
		return loadCertificate(alias, keyStorePath, defaultPassword);
	}

	public static Certificate loadCertificate(String alias, String keyStorePath, String password)
			throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException
	{
		KeyStore keystore = KeyStore.getInstance(keyStoreType);
		
		File file = new File(keyStorePath);
		
		// A missing file fails here with FileNotFoundException, before the keystore is touched.
		FileInputStream fnput = new FileInputStream(file);
		try
		{
			// With a wrong password KeyStore.load throws IOException, and the finally block still
			// closes the stream.
			keystore.load(fnput, password.toCharArray());
		} finally
		{
			try
			{
				fnput.close();
			} catch (Exception ignore)
			{
			}
		}
		// Returns null when the alias is not in the store.
		return keystore.getCertificate(alias);
	}
	
	public static void loadDefaultPrivateKey() throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException, UnrecoverableKeyException, SignatureException, InvalidKeySpecException, NoSuchProviderException, IOException, CryptoException
	{
		loadPrivateKey(defaultAlias,  getDefaultPath());
	}
	
	public static void loadPrivateKey(String alias, String keyStorePath) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException, SignatureException, InvalidKeySpecException, NoSuchProviderException, CryptoException
	{
		loadPrivateKey(alias, keyStorePath, defaultPassword);
	}
	/**
	 * Loads the private key and certificate stored under the alias and checks that they belong together.
	 * 
	 * @param alias
	 * @param keyStorePath
	 * @param password
	 * @throws java.security.InvalidKeyException
	 * @throws java.security.NoSuchAlgorithmException
	 * @throws java.security.cert.CertificateException
	 * @throws java.security.KeyStoreException
	 * @throws java.security.UnrecoverableKeyException
	 * @throws java.security.SignatureException
	 * @throws java.security.NoSuchProviderException
	 * @throws java.io.IOException
	 */
	public static void loadPrivateKey(String alias, String keyStorePath, String password) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException, SignatureException, InvalidKeySpecException, NoSuchProviderException, CryptoException
			
	{
		// Nothing is returned; a normal return means the stored key matches its certificate, and a
		// mismatch surfaces as SignatureException from verifyKeyPair.
		boolean x = RsaKeyUtil.flagEnabled;
		KeyStore keystore = KeyStore.getInstance(keyStoreType);

		File file = new File(keyStorePath);
		FileInputStream inputStream = new FileInputStream(file);
		// The store is loaded only when the flag is false; otherwise the uninitialized keystore
		// makes getCertificate throw KeyStoreException.
		if(!x)
		{
			try
			{
				keystore.load(inputStream, password.toCharArray());
			} finally
			{
				if(inputStream != null)
				{
					try
					{
						inputStream.close();
					} catch (Exception ignore)
					{
					}
				}
			}
		}
		X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
		// The entry password is the same one that opened the store, matching how writeKeyStore
		// saves it.
		PrivateKey privateKey = (PrivateKey) keystore.getKey(alias, password.toCharArray());
		verifyKeyPair(certificate, privateKey);
		
	}

	public static void verifyKeyPair(X509Certificate c,
			PrivateKey privateKey) throws SignatureException,
			CryptoException
	{
		//The private key must match the certificate's public key
		PublicKey checkPublic = RsaKeyUtil.derivePublicKey(privateKey);
		// The public key is derived from the private one by RsaKeyUtil and compared with equals,
		// so both must come out as equal key objects.
		if (!checkPublic.equals(c.getPublicKey()))
		{
			throw new SignatureException(stringTable[5]);
		}
	}

	/**
	 * Generates an X.509 v1 certificate for the public key, signed with the private key.
	 * 
	 * @param publicKey The public key of the certificate
	 * @param privateKey The private key used to sign the certificate
	 */
	public static X509Certificate generateCertificate(PublicKey publicKey, PrivateKey privateKey) throws Exception
	{
		return generateCertificate(publicKey, privateKey, null);
	}
	
	public static X509Certificate generateCertificate(PublicKey publicKey, PrivateKey privateKey, String commonName) throws Exception
	{
		boolean z = RsaKeyUtil.flagEnabled;
		
		//generate the certificate
		X509V1CertificateGenerator certGen = new X509V1CertificateGenerator();
		
		String issuer = commonName;
		if (!z)
		{
			// With a common name the issuer part is stringTable[1], the name, then stringTable[0];
			// without one it is empty and the DN is the prefix alone.
			issuer = commonName != null ? stringTable[1] + commonName + stringTable[0] : "";
		}
		String issuerDN = stringTable[3] + issuer;
		
		String subject = commonName;
		if (!z)
		{
			// The subject uses the same prefix piece but no suffix, so issuer and subject DNs
			// differ.
			subject = commonName != null ? stringTable[1] + commonName : "";
		}
		String subjectDN = stringTable[2] + subject; 
		
		// The int cast keeps only the low 32 bits of the millisecond clock, which can be negative;
		// abs on the BigInteger makes the serial non-negative.
		certGen.setSerialNumber(BigInteger.valueOf((int) Calendar.getInstance().getTimeInMillis()).abs());
		certGen.setIssuerDN(new X509Principal(issuerDN));
		Calendar start = Calendar.getInstance();
		// Validity runs from one year back to a hundred years ahead, so the checkValidity call
		// below passes on a machine whose clock is slightly off.
		start.add(Calendar.YEAR, -1);
		certGen.setNotBefore(start.getTime() );
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 100);
		certGen.setNotAfter(end.getTime() );
		certGen.setSubjectDN(new X509Principal(subjectDN));
		certGen.setPublicKey(publicKey);
		certGen.setSignatureAlgorithm(stringTable[4]);

		//Generate Certificate
		X509Certificate cert =	certGen.generateX509Certificate(privateKey);

		//CertificateExpiredException,CertificateNotYetValidException
		cert.checkValidity();

		//SignatureException,InvalidKeyException
		cert.verify(publicKey);

		return cert;
	}

	public static X509Certificate parseCertificate(String pem) throws CertificateException
	{
		// The cast needs the factory type in stringTable[15] to produce X509Certificate objects.
		return (X509Certificate) decodeCertificate(pem, stringTable[15]);
	}

	/**
	 * Decodes certificate data given as a string to a Certificate object of the given type.
	 */
	public static Certificate decodeCertificate(
		String certDataBase64,
		String certType)
			throws CertificateException
	{
		boolean x = RsaKeyUtil.flagEnabled;

		//get the certificate interface
		CertificateFactory certFactory = CertificateFactory.getInstance(certType);

		//generate the Certificate Object from the bytes of the string
		//through a "ByteArrayInputStream".

		ByteArrayInputStream bais = null;
		try
		{
			bais = new ByteArrayInputStream(certDataBase64.getBytes());
			// CertificateFactory accepts DER bytes or Base64 text framed by the usual BEGIN and
			// END lines, so PEM strings can be passed unchanged.
			return certFactory.generateCertificate(bais);
		} finally
		{
			// Closing a ByteArrayInputStream has no effect; the block only guards the null case.
			if (x || bais != null)
			{
				try
				{
					bais.close();
				} catch (Exception ignore)
				{
				}
			}

		}

	}

	public static String encodeCertificate(X509Certificate cert) throws CertificateEncodingException
	{
		// The MIME encoder wraps output at 76 characters with CRLF. A 1,000-byte DER certificate
		// gives 1,336 characters: 17 full lines and one line of 44.
		Base64.Encoder encoder = Base64.getMimeEncoder();
		StringBuffer buf = new StringBuffer(certificateHeader).append("\n");
		buf.append(encoder.encodeToString(cert.getEncoded())).append("\n");
		buf.append(certificateFooter);
		return buf.toString();
	}

	// Reverses the XOR masking of the stored constants
	private static String decode(String stringName)
	{
		// Each character is XORed with one of five masks picked by position modulo 5; position 7,
		// for example, takes mask 124. Applying the same masks twice restores the input, and an
		// empty string stays empty.
		char[] stringChars = stringName.toCharArray();

		for (int i = 0; i < stringChars.length; i++)
		{
			char stringChar  = stringChars[i];
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 92;
					break;
				case 1:
					mask = 52;
					break;
				case 2:
					mask = 124;
					break;
				case 3:
					mask = 119;
					break;
				default:
					mask = 33;
					break;
			}

			stringChars[i] = ((char) (stringChar ^ mask));

		}

		// Interning makes equal decoded constants share one String instance.
		return new String(stringChars).intern();
	}

	/**
	 * The logger is assigned last; nothing earlier in this block logs, so moving a logging call
	 * above that line would hit a null field.
	 */
	static
	{
		keyStoreFileName = decode("");
		certificateHeader = decode("");
		defaultAlias = decode("");
		defaultPassword = decode("");
		keyStoreType = decode("");
		certificateFooter = decode("");

		// The table is filled in a local array and assigned once at the end, as the final field
		// requires.
		final String[] strings =  new String[16];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
		strings[11] = decode("");
		strings[12] = decode("");
		strings[13] = decode("");
		strings[14] = decode("");
		strings[15] = decode("");
		stringTable = strings;
		logger = Logger.getLogger(SafeCertificates.class.getName());

	}
}

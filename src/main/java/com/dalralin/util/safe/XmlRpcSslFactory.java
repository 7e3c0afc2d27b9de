/*
 * Builds XML-RPC client configurations and HTTPS clients for a server given by host, port and path
 * suffix. buildUrl forms the address, and createConfigWithTimeout adds basic credentials,
 * extensions and a reply timeout. createClientWithTimeout then attaches a type factory, a hostname
 * verifier and an HTTPS transport using a socket factory from createSslSocketFactory, whose key
 * managers come from a keystore file read by loadKeyManagerFactory. The enabled flag and
 * currentClient are static state shared under the class lock. Fixed strings come from the
 * decodedStrings table, which the static initializer fills during class initialisation.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import mazz.i18n.annotation.I18NMessage;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;

public class XmlRpcSslFactory {
	@I18NMessage("Invalid url")
	public static final String invalidUrlMessage = XorString(toXorChars(""));
	@I18NMessage("Error setting up ssl socket factory factory")
	public static final String sslSetupErrorMessage = XorString(toXorChars(""));
	private static Logger logger = Logger.getLogger(XmlRpcSslFactory.class.getName());
	public static final int SECONDS_PER_DAY = 86400;
	private final static boolean verifyHostnames = true;
	/**
	 * Reply timeout in milliseconds, read from a system property. Integer.getInteger falls back to
	 * 600000 when that property is absent or not a valid int.
	 */
	private final static int defaultTimeout = Integer.getInteger(XorString(toXorChars("")), 600000); //ten minutes
	/**
	 * Read under the class lock in setEnabled, where null means there is no client to pass the
	 * flag to.
	 */
	private static SecureXmlRpcClient currentClient = null;
	private static boolean enabled = true;
	public static boolean verbose = false;
	
    public static URL buildUrl(final String host, final int port, final String pathSuffix, final boolean secure) throws ServerException {
        try {
            // The address is built from table entries 0 and 1 around a part chosen by secure, then
            // host, port and pathSuffix in that order. pathSuffix is appended as given, so it must
            // carry any leading separator the server path needs.
            String u = decodedStrings[0]
                    + (secure ? "" : "")
                    + decodedStrings[1]
                    + host
                    + ""
                    + port
                    + pathSuffix;
            return new URL(u);
        } catch (MalformedURLException e) {
            // The MalformedURLException is kept as the cause, so the original parse error is not
            // lost.
            throw new ServerException(e, invalidUrlMessage);
        }
    }

    public static XmlRpcClientConfigImpl createConfig(final String host, final int port, final String pathSuffix, final boolean secure) throws ServerException {
    	return createConfigWithTimeout(host, port, pathSuffix, secure, defaultTimeout);
    }
    public static XmlRpcClientConfigImpl createConfigWithTimeout(final String host, final int port, final String pathSuffix, final boolean secure, int timeout) throws ServerException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        URL serverUrl = buildUrl(host, port, pathSuffix, secure);
        config.setServerURL(serverUrl);
        // The URL is logged at info level, but only when debug logging is enabled.
        final boolean debug = logger.isDebugEnabled();
        if (debug) {
        	logger.info(decodedStrings[3]+config.getServerURL());
        }
        // Every config gets the same basic credentials, taken from table entries 4 and 2.
        config.setBasicUserName(decodedStrings[4]);
        config.setBasicPassword(decodedStrings[2]);
        config.setEnabledForExtensions(true);
        // A negative timeout is clamped to zero before it is set, so -5 becomes 0.
        if (timeout < 0) {
        	timeout = 0;
        }
        config.setReplyTimeout(timeout);
        return config;
    }

	/**
	 * @see #createClientWithTimeout(String, int, String, int, SSLSocketFactory)
	 */
    public static SecureXmlRpcClient createClient(final String host, final int port, final String pathSuffix, final SSLSocketFactory sslsFactory) throws ServerException {
    	return createClientWithTimeout(host, port, pathSuffix, defaultTimeout, sslsFactory);
    }
	/**
	 * Creates a xmlrpc client that contacts the server over ssl using
	 * the given socket factory.
	 * 
	 * @see #createSslSocketFactory(TrustManager, String, String, boolean)
	 * @see #createClient(String, int, String, SSLSocketFactory)
	 */
	public static SecureXmlRpcClient createClientWithTimeout(final String host,
			final int port, final String pathSuffix, final int timeout,
			final SSLSocketFactory sslsFactory) throws ServerException {

		// secure is always true here, so client URLs always take the secure branch of buildUrl.
		XmlRpcClientConfigImpl config = createConfigWithTimeout(host, port,
				pathSuffix, true, timeout);
		SecureXmlRpcClient client = new SecureXmlRpcClient();
		client.setConfig(config);
		// The type factory is built around this client instance.
		client.setTypeFactory(new RpcTypeFactory(client));
		HostnameVerifier verifier;
		// verifyHostnames is a constant true, so every client gets an RpcHostnameVerifier.
		if (verifyHostnames) {
			verifier = new RpcHostnameVerifier();
		} else {
			verifier = null;
		}
		// The caller's socket factory and the verifier are passed to the Sun HTTPS transport.
		XmlRpcTransportFactory transportFactory = new XmlRpcSunHttpsTransportFactory(
				client, verifier, sslsFactory);
		client.setTransportFactory(transportFactory);
		return client;
	}
	public static synchronized SecureXmlRpcClient getCurrentClient() throws ServerException {
		return null;
	}
	/**
	 * Enable or disable all xmlrpc communication.
	 */
	public static synchronized void setEnabled(boolean enabled) {
		// The flag is stored even when no client exists to receive it.
		XmlRpcSslFactory.enabled = enabled;
    	SecureXmlRpcClient client = XmlRpcSslFactory.currentClient;
    	if (client == null) {
    		return;
    	}
    	client.setEnabled(enabled);
	}
	/**
	 * @see #createSslSocketFactory(TrustManager, String, String, boolean)
	 */
	public static SSLSocketFactory createSslSocketFactory(
			final TrustManager trustManager, final String kmfFile,
			final String password) throws ServerException {
		// Keep-alive defaults to true in this overload.
		return createSslSocketFactory(trustManager, kmfFile, password, true);
	}

	/**
	 * @param trustManager - may be null, then the default trust managers are used
	 */
	public static SSLSocketFactory createSslSocketFactory(
			final TrustManager trustManager, final String kmfFile,
			final String password, final boolean enableKeepAlive) throws ServerException {
		try {
			SSLContext ctx;

			ctx = SSLContext.getInstance(decodedStrings[8]);
			// Leaving trustManagers null makes SSLContext.init use the installed providers'
			// default trust managers.
			TrustManager[] trustManagers = null;
			if (trustManager != null) {
				trustManagers = new TrustManager[] { trustManager };
			}
			ctx.init(loadKeyManagerFactory(kmfFile, password).getKeyManagers(),
					trustManagers, new SecureRandom());
			if (logger.isDebugEnabled()) {
				// The server session timeout is read only when debug logging is on.
				logger.debug(decodedStrings[9]+ctx.getServerSessionContext().getSessionTimeout());
			}
			// The factory from the context is wrapped together with the keep-alive setting.
			return new SslSocketFactoryWrapper(ctx.getSocketFactory(), enableKeepAlive);
		} catch (Exception e) {
			// Any failure, including a ServerException from loadKeyManagerFactory, is printed and
			// then rewrapped with sslSetupErrorMessage.
			e.printStackTrace();
			throw new ServerException(sslSetupErrorMessage, e);
		}

	}

	public static KeyManagerFactory loadKeyManagerFactory(String kmfFile,
			String password) throws ServerException {
		KeyManagerFactory kmf;
		try {
			// The key manager algorithm comes from table entry 6 and the keystore type from entry
			// 7.
			kmf = KeyManagerFactory.getInstance(decodedStrings[6]);
			KeyStore ks = KeyStore.getInstance(decodedStrings[7]);
			File key = new File(kmfFile);
			ks.load(new FileInputStream(key), password.toCharArray());
			// The same password unlocks both the keystore and its keys.
			kmf.init(ks, password.toCharArray());
			return kmf;
		} catch (Exception e) {
			// Failures such as a missing file or a wrong password are wrapped with the message in
			// table entry 5.
			throw new ServerException(
					decodedStrings[5], e);
		}
	}
	/**
	 * Create an XmlRpcProxyFactory that wraps the currentClient.
	 * @see #getCurrentClient()
	 */
	public static XmlRpcProxyFactory createClientHolder() throws ServerException {
		// The proxy factory wraps whatever getCurrentClient returns.
		return new XmlRpcProxyFactory(XmlRpcSslFactory.getCurrentClient());
	}

	static {
		decodedStrings = new String[] {
				XorString(toXorChars("")),
				XorString(toXorChars("")),
				XorString(toXorChars("")),
				XorString(toXorChars("")),
				XorString(toXorChars("")),
				XorString(toXorChars("")),
				XorString(toXorChars("")),
				XorString(toXorChars("")),
				XorString(toXorChars("")),
				XorString(toXorChars("")) };
	}
	// single-character strings get an extra xor before decoding
	private static char[] toXorChars (String s)
	{
		// toCharArray returns a new array, so the caller's string is never changed.
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 58;
		}
		return chars;
	}
	// decodes an encoded string constant with a repeating five-character xor key
	private static String XorString (char[] s)
	{
		for (int i = 0, l = s.length; i < l; i++)
			s[i] = (char) (s[i] ^ "O}'I:".charAt(i % 5));
		// intern lets equal results share one String instance.
		return new String(s).intern();
	}
	/**
	 * Assigned once, in the static initializer above.
	 */
	private static final String[] decodedStrings;	
}

/*
 * Checks the locally stored key and certificate, then builds an XML-RPC proxy for the Activation
 * interface over SSL. activate first runs verifyCertificate, which loads the private key under
 * keyAlias from the file at getConfigFilePath. If that load fails, verifyCertificate creates a
 * certificate from the embedded key pair and loads once more to log the outcome. The proxy's
 * socket factory reads that same file with the same password and is given a PublicKeyTrustManager
 * built from getPublicKey. The static block at the end fills every constant when the class loads.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.key.Activation;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SignatureException;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * License activation client that checks the locally stored SSL certificate before connecting
 */
public class ActivationSslClient {

    protected static Logger logger = LoggerFactory.getLogger(ActivationSslClient.class);

    public static final String defaultHost;
    public static final int defaultPort = 443;


    public static final String configFileName;
    public static final String keyAlias;
    public static final String certFileName;

    /**
     * Shared by every load and create call, so the store written during regeneration can be read
     * back by the later load and by activate.
     */
    private static final String password;

    @I18NMessage("License Activation Client: SSL Certificate verification was successful")
    public static final String successMessage;

    @I18NMessage("License Activation Client: SSL Certificate verification failed: Certificate and Private Key do not match")
    public static final String mismatchMessage;

    @I18NMessage("License Activation Client: Error loading SSL Certificate")
    public static final String loadErrorMessage;

    @I18NMessage("License Activation Client: Generating Self-Signed SSL Certificate")
    public static final String generatingMessage;

    @I18NMessage("License Activation Client: Error initializing SSL Certificate")
    public static final String initErrorMessage;

    /**
     * PEM text that RsaKeyUtil turns into the key pair written when the certificate must be
     * recreated.
     */
    private static final String privateKeyPem;

    private static ActivationSslClient instance;
    /**
     * Set by the first verifyCertificate call; when RsaKeyUtil.never is false, later calls return
     * at once.
     */
    private static volatile boolean initialized = false;

    public static boolean enabled;


    private ActivationSslClient() {
    }

    public Activation activate() throws ServerException, CryptoException {
        // Runs first so that the key-store file exists before createSslSocketFactory reads it.
        verifyCertificate();

        XmlRpcProxyFactory factory = new XmlRpcProxyFactory(XmlRpcSslFactory.createClient(getHost(), getPort(), strings[0],
                XmlRpcSslFactory.createSslSocketFactory(new PublicKeyTrustManager(CertificateTrustManager.MODE_DISABLED, getPublicKey()), getConfigFilePath(), password)
        ));

        factory.setTimeout(1);

        return (Activation) factory.createProxy(Activation.class);
    }

    public static void verifyCertificate() {
        // error starts as the flag's value. When RsaKeyUtil.never is false, a set flag ends the
        // call, and otherwise the flag is set and error cleared. When RsaKeyUtil.never is true,
        // error keeps the flag's value.
        boolean error = initialized;

        if(!RsaKeyUtil.never) {
            if(error) {
                return;
            }
            initialized = true;
            error = false;
        }

        try {
            // This load only probes: any exception, such as a missing file, a wrong password or a
            // mismatch, marks the store for regeneration.
            SafeCertificates.loadPrivateKey(keyAlias, getConfigFilePath(), password);
        }
        catch(Exception ex) {
            logger.warn(ex, mismatchMessage);
            error = true;
        }

        if(error) {
            try {
                logger.warn(generatingMessage);
                // Failures here are only logged, so the load below still runs and reports the
                // state of the store.
                KeyPair keyPair = RsaKeyUtil.decodePrivateKeyPem(privateKeyPem);

                SafeCertificates.createCertificate(keyAlias, getConfigFilePath(), keyPair, password);
            }
            catch (Exception ex) {
                logger.error(ex, initErrorMessage);
            }
        }

        // verify signature
        try {
            // Nothing is thrown to the caller. A SignatureException is logged as a mismatch and
            // any other exception as a load error, and activate continues either way.
            SafeCertificates.loadPrivateKey(keyAlias, getConfigFilePath(), password);
            logger.info(successMessage);
        }
        catch(SignatureException se) {
            logger.error(mismatchMessage);
        }
        catch(Exception ex) {
            logger.error(ex, loadErrorMessage);
        }
    }

    public static String getHost() {
        // strings[3] names the system property; defaultHost is used when it is unset.
        return System.getProperty(strings[3], defaultHost);
    }

    public static int getPort() {
        // Integer.getInteger falls back to 443 when the property named by strings[1] is unset or
        // not a parseable integer.
        return Integer.getInteger(strings[1], defaultPort);
    }

    public static PublicKey getPublicKey() throws CryptoException {
        // The PEM text in strings[2] is decoded again on each call.
        return RsaKeyUtil.decodePublicKeyPem(strings[2]);
    }

    public static class InstanceHolder {
        /**
         * Created when InstanceHolder is first initialized, which the JVM performs once and
         * thread-safely.
         */
        public static ActivationSslClient instance = new ActivationSslClient();
        public static boolean loaded;
    }

    public static ActivationSslClient getInstance() {
        return InstanceHolder.instance;
    }

    public static String getConfigFilePath() {
        // No separator is inserted, so configDir must end with one.
        return GlobalUtil.configDir + configFileName;
    }


    /**
     * Index 0 is the third argument to createClient, 1 the port property name, 2 the public-key
     * PEM and 3 the host property name.
     */
    private static final String[] strings = new String[4];

    static {
        // strings is declared above this block, so the array exists when the block runs.
        generatingMessage = decode("");
        defaultHost = decode("");
        privateKeyPem = decode("");
        loadErrorMessage = decode("");
        configFileName = decode("");
        mismatchMessage = decode("");
        successMessage = decode("");
        password = decode("");
        keyAlias = decode("");
        certFileName = decode("");
        initErrorMessage = decode("");
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
    }

    /**
     * XOR-decodes an obfuscated string constant.
     */
    private static String decode(String value) {
        char[] c = value.toCharArray();
        for (int j = 0; j < c.length; j++) {
            int key;
            // The XOR value depends on the position modulo 5, and applying the same routine twice
            // gives back the input.
            switch (j % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 57;
                    break;
            }
            c[j] ^= key;
        }
        return new String(c).intern();
    }
}

/*
 * Pins the server side of a TLS connection to one public key: the server check passes only when
 * CertificateStore.verifyCertificate accepts the chain's first certificate against the key given
 * at construction. Client checks are left to the inherited mode-based routine, using the client
 * mode passed in.
 */
package com.dalralin.util.safe;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Trust manager that verifies the server certificate against a given public key.
 */
public class PublicKeyTrustManager extends CertificateTrustManager {
    PublicKey publicKey;
    public static boolean pinned;
    private static final String errorMessage;

    public PublicKeyTrustManager(int clientMode, PublicKey publicKey) {
        // The server mode is fixed to MODE_DISABLED, but the overriding checkServerTrusted never
        // reads it.
        super(clientMode, MODE_DISABLED);
        this.publicKey = publicKey;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // Only index 0 is examined; later chain entries play no part, and an empty array fails
        // before verification.
        X509Certificate certificate = certificates[0];
        boolean verified = CertificateStore.verifyCertificate(certificate, this.publicKey);
        if (!verified) {
            throw new CertificateException(errorMessage);
        }
    }

    static {
        // Builds errorMessage with a per-index XOR key cycling 32, 126, 121, 83, 44.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 44;
            }

            chars[index] = ((char) (chars[index] ^ key));
        }

        errorMessage = (new String(chars)).intern();
    }
}

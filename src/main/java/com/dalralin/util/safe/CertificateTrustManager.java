/*
 * Implements the JSSE X509TrustManager callbacks by sending both client and server chain checks
 * through one shared routine, each side with its own mode fixed at construction. The routine looks
 * only at the first certificate in the chain. It either returns, which accepts the chain, or
 * throws CertificateException carrying errorMessage. The outcome depends on the mode value, on
 * CertificateUsage.hasFlag and CertificateStore.hasVerifyingKey, and on the static
 * RsaKeyUtil.flagEnabled, which is read on every call.
 */
package com.dalralin.util.safe;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Basic Certificate trust managing which checks for certificate mode.
 */
public class CertificateTrustManager implements X509TrustManager {
    /**
     * Specifies that certificate trust checking is disabled. Accept all certificates encountered.
     */
    public static final int MODE_DISABLED  = 0;

    /**
     * Certificates are accepted when {@link CertificateStore#hasVerifyingKey} accepts them.
     */
    public static final int MODE_CHECK_ISSUER = 2;

    /**
     * Mode flag for public key checking.
     */
    public static final int MODE_CHECK_KEY    = 4;

    /**
     * Mode applied to peer-client chains; it is read on every checkClientTrusted call, so a
     * subclass that changes it affects later checks.
     */
    protected int clientMode;
    /**
     * Mode applied to peer-server chains, read on every checkServerTrusted call unless a subclass
     * overrides that method.
     */
    protected int serverMode;
    public static int defaultMode;
    private static final String errorMessage;

    public CertificateTrustManager(int clientMode, int serverMode) {
        this.clientMode = clientMode;
        this.serverMode = serverMode;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        this.checkCertificates(certificates, this.clientMode);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        this.checkCertificates(certificates, this.serverMode);
    }

    /**
     * With RsaKeyUtil.flagEnabled false, mode 0 accepts without inspecting the certificate. Any
     * other mode accepts only when hasFlag reports MODE_CHECK_ISSUER for it and hasVerifyingKey
     * accepts the first certificate, and every other path throws. With the flag true, every call
     * throws. Index 0 is read before any mode test, so an empty array fails even in mode 0.
     */
    public void checkCertificates(X509Certificate[] certificates, int mode) throws CertificateException {
        boolean flag = RsaKeyUtil.flagEnabled;
        X509Certificate certificate = certificates[0];
        int result = mode;
        if (!flag) {
            if (result == 0) {
                return;
            }

            result = CertificateUsage.hasFlag(mode, MODE_CHECK_ISSUER) ? 1 : 0;
        }

        if (!flag) {
            if (result != 0) {
                result = CertificateStore.hasVerifyingKey(certificate) ? 1 : 0;
                if (!flag) {
                    if (result != 0) {
                        return;
                    }

                    result = CertificateUsage.hasFlag(mode, MODE_CHECK_KEY) ? 1 : 0;
                }
            } else {
                result = CertificateUsage.hasFlag(mode, MODE_CHECK_KEY) ? 1 : 0;
            }
        }

        throw new CertificateException(errorMessage);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A new zero-length array on each call, so no accepted issuers are advertised.
        return new X509Certificate[0];
    }

    static {
        // Builds errorMessage by XOR-ing each character with a key picked by its index modulo 5
        // from the cycle 11, 12, 1, 47, 1, then interning the result.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 1;
            }

            chars[index] = ((char) (chars[index] ^ key));
        }

        errorMessage = (new String(chars)).intern();
    }
}

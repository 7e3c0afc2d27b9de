/*
 * Refreshes and reports license expiry for this installation by asking the activation client for
 * an Expiration tied to the status UUID, the host's MAC addresses and the default RSA public key.
 * fetchExpiration stores the returned expired flag and expire date in instance fields. logStatus,
 * isUsable and getExpireDate then read those fields, so their answers reflect the last successful
 * fetch. Hardware and key failures are rethrown as ServerException using the I18NMessage
 * constants, which the static initializer builds once.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.key.Expiration;
import com.dalralin.util.key.KeyException;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Date;

import mazz.i18n.Logger;
import mazz.i18n.annotation.I18NMessage;

/**
 * Checks expiration of license.
 */
public class LicenseExpiryCheck extends LicenseBase {
    @I18NMessage("isExpired = {0}; expireDate = {1}")
    public static final String expiredDebugFormat;

    @I18NMessage("Time limit check successful. License key is expired.")
    public static final String expiredMessage;

    @I18NMessage("Time limit check successful. License key is not expired.")
    public static final String notExpiredMessage;

    @I18NMessage("Error retrieving hardware configuration.")
    public static final String hardwareErrorMessage;

    @I18NMessage("Error heartbeat pinging ExampleCorp.")
    public static final String heartbeatErrorMessage;

    /**
     * False until a fetch succeeds, and isUsable treats false as not expired, so before the first
     * fetch usability rests on the status being active.
     */
    private boolean expired;
    /**
     * Null until the first successful fetch.
     */
    private Date expireDate;
    public static boolean licenseLoaded;

    static {
        expiredDebugFormat = decode("");
        hardwareErrorMessage = decode("");
        expiredMessage = decode("");
        heartbeatErrorMessage = decode("");
        notExpiredMessage = decode("");
    }

    /**
     * Reverses the XOR masking applied to the string constants.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 103;
            }

            chars[index] = ((char) (chars[index] ^ key));
        }
        return (new String(chars)).intern();
    }

    public LicenseExpiryCheck(SafeStatus status, long delay, long period, String name) {
        super(status, delay, period, name);
    }

    @Override
    protected void fetchExpiration() throws LicenseException, ServerException, CryptoException {
        // The hardware lookup runs first, so an IOException aborts before any network call and
        // leaves the stored expiry unchanged.
        String macAddresses = "";

        try {
            macAddresses = MacAddressResolver.getAllMacAddresses();
        } catch (IOException e) {
            throw new ServerException(hardwareErrorMessage, e);
        }

        PublicKey publicKey = RsaKeyUtil.loadDefaultKeyPair().getPublic();
        Expiration expiration;

        try {
            String uuid = this.getStatus().getUuid().toString();
            // The UUID, MAC list and public key are sent together; a KeyException becomes a
            // ServerException with heartbeatErrorMessage, and the fields keep their earlier
            // values.
            expiration = ActivationSslClient.getInstance().activate().getExpiration(uuid, macAddresses, publicKey);
        } catch (KeyException e) {
            throw new ServerException(heartbeatErrorMessage, e);
        }

        this.expired = expiration.isExpired();
        this.expireDate = expiration.getExpireDate();
        Logger log = logger;
        // When RsaKeyUtil.flagEnabled is true, the debug line is written without checking
        // isDebugEnabled; otherwise the argument array is built only when debug logging is on.
        if (!RsaKeyUtil.flagEnabled) {
            if (!log.isDebugEnabled()) {
                return;
            }

            log = logger;
        }

        Object[] args = new Object[] {this.expired, this.expireDate};
        log.debug(expiredDebugFormat, args);
    }

    @Override
    protected void logStatus() {
        boolean flag = RsaKeyUtil.flagEnabled;
        if (!flag) {
            if (!this.expired) {
                Logger log = logger;
                Object[] args = new Object[0];
                log.info(notExpiredMessage, args);
                return;
            }

            Logger log = logger;
            Object[] args = new Object[0];
            log.info(expiredMessage, args);
        }

        if (!flag) {
            return;
        }

        Logger log = logger;
        Object[] args = new Object[0];
        log.info(notExpiredMessage, args);
    }

    @Override
    public boolean isLicensed() {
        // Depends only on the status being active; unlike isUsable, it ignores expiry.
        return this.getStatus().isActive();
    }

    /**
     * Example: status active, expired true, enforcement on and grace active gives true; the same
     * case with enforcement off gives false. An inactive status always gives false because of the
     * final conjunction.
     */
    public boolean isUsable() {
        boolean result = !this.expired;
        if (FeatureGate.getSettings().isEnforced()) {
            result = result || this.isGraceActive();
        }

        return this.getStatus().isActive() && result;
    }

    public Date getExpireDate() {
        return this.expireDate;
    }
}

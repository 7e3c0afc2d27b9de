/*
 * Decides whether licensed features are open by combining two pieces of shared state: whether
 * LicenseStore has a licence loaded, and the expiry check that setExpiryCheck installs. isEnabled
 * and isDisabled both come down to isLicenseValid, and getDisabledReason turns a closed state into
 * a localized message. Until setExpiryCheck has been called, features stay closed even with a
 * licence loaded. The two static locks are shared with the licence file code, which takes
 * licenseLock before fileLock.
 */
package com.dalralin.util.safe;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

/**
 * Whether the server's licensed features are open: only with a valid licence, that is a licence in
 * {@link LicenseStore} that its {@link LicenseExpiryCheck} finds usable.
 */
public class FeatureGate {
	@I18NMessage("No licence is installed")
	public static final String NO_LICENSE = "Errors.License.no-license";

	@I18NMessage("The licence has expired")
	public static final String LICENSE_EXPIRED = "Errors.License.expired";

	/** Held while the licence file is written or read. */
	public static final Lock licenseLock = new ReentrantLock();

	/** Held while the activation file is written or the licence file read. */
	public static final Lock fileLock = new ReentrantLock();

	/**
	 * Both singletons are created when the class loads, so getInstance and getSettings always
	 * return the same objects.
	 */
	private static final FeatureGate instance = new FeatureGate();

	private static final SafeSettings settings = new SafeSettings();

	/**
	 * Volatile, so a check installed by one thread is seen by the threads that ask isLicenseValid.
	 */
	private volatile LicenseExpiryCheck expiryCheck;

	public static FeatureGate getInstance() {
		return instance;
	}

	public static SafeSettings getSettings() {
		return settings;
	}

	/** The check of the licence's expiry that the licence service runs. */
	public void setExpiryCheck(LicenseExpiryCheck expiryCheck) {
		this.expiryCheck = expiryCheck;
	}

	public boolean isLicenseValid() {
		// The field is read once, so the null test and the isUsable call act on the same check
		// even if setExpiryCheck runs in between.
		LicenseExpiryCheck check = expiryCheck;
		// The check is consulted only when a licence is loaded and a check has been installed;
		// either missing closes the features.
		return LicenseStore.getInstance().isActive() && check != null && check.isUsable();
	}

	public boolean isEnabled() {
		return isLicenseValid();
	}

	/** An installed licence whose expiry check cannot reach the activation server, within its grace. */
	public boolean isSecondaryEnabled() {
		LicenseExpiryCheck check = expiryCheck;
		// Same shape as isLicenseValid, but it asks whether the check is in grace instead of
		// whether it is usable.
		return LicenseStore.getInstance().isActive() && check != null && check.isGraceActive();
	}

	public boolean isDisabled() {
		return !isEnabled();
	}

	/** Why the features are closed, or null while they are open. */
	public Serializable getDisabledReason() {
		if (isEnabled()) {
			return null;
		}
		// A loaded licence that fails reports LICENSE_EXPIRED even when the only cause is that no
		// check is installed; NO_LICENSE appears only when no licence is loaded.
		return Msg.createMsg(LicenseStore.getInstance().isActive() ? LICENSE_EXPIRED : NO_LICENSE);
	}
}

/*
 * Runs the licence expiry check for the server's lifetime. Start reloads LicenseStore, builds a
 * LicenseExpiryCheck on it and hands that check to FeatureGate before starting it; shutdown stops
 * it.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.util.safe.FeatureGate;
import com.dalralin.util.safe.LicenseExpiryCheck;
import com.dalralin.util.safe.LicenseStore;

/**
 * The licence service: loads the licence and runs its expiry check, which the feature gate consults.
 */
public class GeneralServiceImpl implements Wrapper {
	/** The first expiry check runs a minute after the start, then once a day. */
	private static final long CHECK_DELAY = 60 * 1000L;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long CHECK_PERIOD = 24 * 60 * 60 * 1000L;

	private LicenseExpiryCheck expiryCheck;

	@Override
	public String getName() {
		return "GeneralService";
	}

	@Override
	public synchronized Boolean isStarted() {
		// Started means a check exists, so shutdown clearing the field is what reports the service
		// as stopped.
		return expiryCheck != null;
	}

	@Override
	public synchronized void start() throws StartupException {
		LicenseStore.getInstance().reload();
		expiryCheck = new LicenseExpiryCheck(LicenseStore.getInstance(), CHECK_DELAY, CHECK_PERIOD, "LicenseExpiryCheck");
		FeatureGate.getInstance().setExpiryCheck(expiryCheck);
		expiryCheck.start();
	}

	@Override
	public synchronized void shutdown() throws ShutdownException {
		// A second shutdown finds null and does nothing.
		if (expiryCheck != null) {
			expiryCheck.stop();
			expiryCheck = null;
		}
	}
}

/*
 * Runs a periodic licence check on a daemon timer and tracks whether a failed check still falls
 * inside a grace window. start schedules check after delay and then every period, and stop cancels
 * the timer so start can schedule again. Subclasses supply whether a licence exists, how the
 * expiry is fetched (throwing on failure) and what is logged after a success. graceActive and
 * lastReached are volatile because the timer thread writes them while other threads read them.
 */
package com.dalralin.util.safe;

import java.util.Timer;
import java.util.TimerTask;

import com.dalralin.backup.server.facade.ServerException;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * A licence check that runs on a timer: after the delay and then each period it asks the activation
 * server about the licence, when there is one. When a check cannot reach the server, the licence is
 * in grace until one period has passed since the last check that reached it.
 */
public abstract class LicenseBase {
	@I18NMessage("Licence check {0} failed")
	public static final String CHECK_FAILED = "Errors.License.check-failed";

	protected static final Logger logger = LoggerFactory.getLogger(LicenseBase.class);

	private final SafeStatus status;

	private final long delay;

	private final long period;

	private final String name;

	private Timer timer;

	private volatile boolean graceActive;

	/**
	 * Epoch milliseconds of the last successful fetch; 0 means none has succeeded yet, and that
	 * rules grace out.
	 */
	private volatile long lastReached;

	protected LicenseBase(SafeStatus status, long delay, long period, String name) {
		this.status = status;
		this.delay = delay;
		this.period = period;
		this.name = name;
	}

	public SafeStatus getStatus() {
		return status;
	}

	public boolean isGraceActive() {
		return graceActive;
	}

	public synchronized void start() {
		// A second start while a timer exists is ignored, so one instance never runs two timers at
		// once.
		if (timer != null) {
			return;
		}
		// A daemon thread named after the check, so it does not keep the JVM alive.
		timer = new Timer(name, true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				check();
			}
		}, delay, period);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** One run of the check; nothing is asked while there is no licence. */
	public void check() {
		if (!isLicensed()) {
			return;
		}
		try {
			fetchExpiration();
			// Recorded before grace is cleared, so a later failure measures its window from this
			// success.
			lastReached = System.currentTimeMillis();
			graceActive = false;
			logStatus();
		} catch (LicenseException | ServerException | CryptoException | RuntimeException e) {
			// Grace lasts one period from the last success: with period 3600000 and a success 1000
			// ms ago, a failure gives grace; 3600000 ms or more after it, or with no success yet,
			// it gives none.
			graceActive = lastReached > 0 && System.currentTimeMillis() - lastReached < period;
			logger.warn(e, CHECK_FAILED, name);
		}
	}

	protected abstract void fetchExpiration() throws LicenseException, ServerException, CryptoException;

	protected abstract void logStatus();

	public abstract boolean isLicensed();
}

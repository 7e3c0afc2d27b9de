/*
 * A single shared wrapper that starts every service ServiceRegistry lists and records which ones
 * started, so shutdown stops exactly those, in reverse. Start and shutdown are synchronized on the
 * instance, so they never overlap.
 */
package com.dalralin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.util.safe.ServiceRegistry;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Starts the services of {@link ServiceRegistry} in order and stops the started ones in reverse.
 */
public class ServiceWrapper implements Wrapper {
	@I18NMessage("Could not stop service {0}")
	public static final String STOP_FAILED = "Errors.Main.could-not-stop-service";

	private static final Logger logger = LoggerFactory.getLogger(ServiceWrapper.class);

	private static final ServiceWrapper instance = new ServiceWrapper();

	private final List<Wrapper> started = new ArrayList<Wrapper>();

	private boolean isStarted;

	public static ServiceWrapper getInstance() {
		return instance;
	}

	/** The config directory (ending with a separator) where the services keep their files. */
	public void setConfigDir(String configDir) {
		// Writes the static GlobalUtil.configDir, so the change reaches every reader in the
		// server, not only these services.
		GlobalUtil.configDir = configDir;
	}

	@Override
	public String getName() {
		return "ServiceWrapper";
	}

	@Override
	public synchronized Boolean isStarted() {
		return isStarted;
	}

	@Override
	public synchronized void start() throws StartupException {
		for (Wrapper service : ServiceRegistry.getServices()) {
			// A service is listed only after its start returns. When one throws, start ends there,
			// and the ones already started stay listed for shutdown.
			service.start();
			started.add(service);
		}
		isStarted = true;
	}

	@Override
	public synchronized void shutdown() throws ShutdownException {
		// Reversing in place is fine because the list is cleared below. Services started as A, B,
		// C stop as C, B, A, and a failing stop is logged without halting the rest.
		Collections.reverse(started);
		for (Wrapper service : started) {
			try {
				service.shutdown();
			} catch (ShutdownException e) {
				logger.error(e, STOP_FAILED, service.getName());
			}
		}
		started.clear();
		isStarted = false;
	}
}

/*
 * Sends Velocity's log calls to one static log4j logger, mapping Velocity's level ids to log4j
 * levels.
 */
package com.dalralin.backup.server.velocity;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/**
 * Passes Velocity's log to the server's log4j log.
 */
public class VelocityLogger implements LogChute {
	private static final Logger logger = Logger.getLogger(VelocityLogger.class);

	/**
	 * Holds no state, so there is nothing to set up.
	 */
	public void init(RuntimeServices rs) {
	}

	public void log(int level, String message) {
		logger.log(toLevel(level), message);
	}

	public void log(int level, String message, Throwable t) {
		logger.log(toLevel(level), message, t);
	}

	public boolean isLevelEnabled(int level) {
		// Uses the same mapping as log, so the answer matches what log would actually write.
		return logger.isEnabledFor(toLevel(level));
	}

	private static Level toLevel(int level) {
		switch (level) {
		case ERROR_ID:
			return Level.ERROR;
		case WARN_ID:
			return Level.WARN;
		case INFO_ID:
			return Level.INFO;
		case DEBUG_ID:
			return Level.DEBUG;
		// Any other id, such as Velocity's trace id, maps to TRACE.
		default:
			return Level.TRACE;
		}
	}
}

/*
 * Names the two ways a task schedule can run and gives the crontab line used for one-off runs.
 */
package com.dalralin.backup.server.om.task;

/**
 * How a task schedule runs: NOW once as soon as it is queued, CRONTAB at each time its crontab
 * entry names.
 */
public enum FrequencyType {
	NOW,
	CRONTAB;

	/**
	 * The crontab line given to NOW schedules: every minute, so that it always parses and always
	 * has a next time.
	 */
	public static String getNOWCrontabString() {
		// TaskSchedule.getNOWSchedule wraps this line in a CrontabEntry and relies on it parsing.
		return "* * * * *";
	}
}

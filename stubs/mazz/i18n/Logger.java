// Stand-in for the i18nlog library's Logger, which no registry serves: each call takes a message
// key and its arguments, turns them into text through Msg, and logs it through log4j 1.2.
package mazz.i18n;

import java.io.Serializable;

import org.apache.log4j.Level;

public class Logger {
	private final org.apache.log4j.Logger log;

	/**
	 * Ignored here; in i18nlog, true makes logged messages show their keys.
	 */
	public static void setDumpLogKeys(boolean dump) {
	}

	/**
	 * Ignored: log4j always gets the Throwable here, unlike i18nlog, which honours this flag.
	 */
	public static void setDumpStackTraces(boolean dump) {
	}

	Logger(org.apache.log4j.Logger log) {
		this.log = log;
	}

	public String getMsgString(String key, Serializable... args) {
		return Msg.createMsg(key, (Object[]) args);
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public boolean isTraceEnabled() {
		return log.isTraceEnabled();
	}

	private void log(Level level, Throwable t, String key, Object... args) {
		if (log.isEnabledFor(level)) {
			log.log(level, Msg.createMsg(key, args), t);
		}
	}

	public void trace(String key, Object... args) {
		log(Level.TRACE, null, key, args);
	}

	public void debug(String key, Object... args) {
		log(Level.DEBUG, null, key, args);
	}

	public void info(String key, Object... args) {
		log(Level.INFO, null, key, args);
	}

	public void warn(String key, Object... args) {
		log(Level.WARN, null, key, args);
	}

	public void warn(Throwable t, String key, Object... args) {
		log(Level.WARN, t, key, args);
	}

	public void error(String key, Object... args) {
		log(Level.ERROR, null, key, args);
	}

	public void error(Throwable t, String key, Object... args) {
		log(Level.ERROR, t, key, args);
	}

	public void fatal(String key, Object... args) {
		log(Level.FATAL, null, key, args);
	}
}

// Stand-in for the i18nlog library's LoggerFactory, which no registry serves: it hands out
// Loggers that write through log4j 1.2.
package mazz.i18n;

public class LoggerFactory {
	public enum LoggerType {
		LOG4J
	}

	/**
	 * Ignored: this stub always uses log4j, while i18nlog picks its backend.
	 */
	public static void resetLoggerType(LoggerType type) {
	}

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		return new Logger(org.apache.log4j.Logger.getLogger(name));
	}
}

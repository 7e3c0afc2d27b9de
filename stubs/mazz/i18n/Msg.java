// Stand-in for the i18nlog library's Msg, which no registry serves: it turns a message key and
// its arguments into text. The key is looked up in the default bundle when that bundle holds it,
// else the key itself is the pattern; the arguments go in with MessageFormat.
package mazz.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Msg {
	private static BundleBaseName bundleBaseNameDefault;

	public static class BundleBaseName {
		private final String name;

		public BundleBaseName(String name) {
			this.name = name;
		}

		public String getBundleBaseName() {
			return name;
		}
	}

	public static void setBundleBaseNameDefault(BundleBaseName name) {
		bundleBaseNameDefault = name;
	}

	public static String createMsg(String key, Object... args) {
		String pattern = key;
		if (bundleBaseNameDefault != null && key != null) {
			try {
				pattern = ResourceBundle.getBundle(bundleBaseNameDefault.getBundleBaseName()).getString(key);
			} catch (MissingResourceException e) {
				pattern = key;
			}
		}
		if (pattern == null || args == null || args.length == 0) {
			return pattern;
		}
		try {
			return MessageFormat.format(pattern, args);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}
}

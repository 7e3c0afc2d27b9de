package com.dalralin;

import java.io.File;

/**
 * Settings that the whole server shares.
 */
public class GlobalUtil {
	/** The server's configuration directory (system property "config.dir", default "conf"), ending with a separator. */
	public static String configDir = System.getProperty("config.dir", "conf") + File.separator;
}

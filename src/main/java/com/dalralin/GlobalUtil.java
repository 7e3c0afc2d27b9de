package com.dalralin;

import java.io.File;

/**
 * Settings that the whole server shares.
 */
public class GlobalUtil {
	/** The server's configuration directory, ending with a separator. */
	public static String configDir = "conf" + File.separator;
}

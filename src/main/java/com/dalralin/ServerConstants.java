package com.dalralin;

/**
 * Fixed settings of the server.
 */
public class ServerConstants {
	/** Whether the log also goes to the console, besides the rolling log file. */
	public static final Boolean ENABLE_CONSOLE_LOGGING = Boolean.FALSE;

	/** Whether the web server unpacks WARs and deploys changed ones while it runs. */
	public static final boolean WEB_HOT_DEPLOY_ENABLED = false;
}

package com.dalralin;

import mazz.i18n.Msg;

/**
 * Constants that the whole server shares.
 */
public class GlobalConstants {
	/** The base name of the server's message bundle. */
	public static final Msg.BundleBaseName bundleBaseName = new Msg.BundleBaseName("messages");

	/**
	 * The port that marks the agent of the server's own machine. It lies above the TCP ports, so
	 * no agent on another machine has it, and within what Agent.setPortNumber takes.
	 */
	public static final Integer defaultAgentKey = 66537;
}

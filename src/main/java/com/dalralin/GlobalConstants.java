package com.dalralin;

import mazz.i18n.Msg;

/**
 * Constants that the whole server shares.
 */
public class GlobalConstants {
	/** The base name of the server's message bundle. */
	public static final Msg.BundleBaseName bundleBaseName = new Msg.BundleBaseName("messages");

	/**
	 * The port that marks the agent of the server's own machine: the highest TCP port, which
	 * Agent.setPortNumber takes and an agent elsewhere (1167 by default) is unlikely to have.
	 */
	public static final Integer defaultAgentKey = 65535;
}

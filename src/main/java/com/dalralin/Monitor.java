/*
 * Starts a daemon watcher thread that joins the thread calling monitor, then shuts down through
 * the given Main and exits with status 0.
 */
package com.dalralin;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Watches the thread that runs the server: when it ends, the server is shut down and the JVM
 * exits, which runs the shutdown hook that stops the started wrappers.
 */
public class Monitor {
	@I18NMessage("The server's thread ended; stopping the server")
	public static final String SERVER_THREAD_ENDED = "Messages.Main.server-thread-ended";

	private static final Logger logger = LoggerFactory.getLogger(Monitor.class);

	/**
	 * Starts watching the calling thread, which runs the server.
	 */
	public static void monitor(final Main main) {
		final Thread server = Thread.currentThread();
		Thread watcher = new Thread("Monitor") {
			public void run() {
				try {
					server.join();
				} catch (InterruptedException e) {
					// An interrupted watcher gives up without shutting anything down.
					return;
				}
				logger.info(SERVER_THREAD_ENDED);
				main.shutdown();
				System.exit(0);
			}
		};
		// As a daemon, the watcher never keeps the JVM alive by itself.
		watcher.setDaemon(true);
		watcher.start();
	}
}

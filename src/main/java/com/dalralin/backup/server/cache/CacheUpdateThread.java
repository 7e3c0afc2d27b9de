/*
 * Background thread that calls cache.update about every five seconds until shutdown is called.
 */
package com.dalralin.backup.server.cache;

import java.util.Calendar;

public class CacheUpdateThread extends Thread {
	private Cache<?> cache = null;
	private boolean shutdown = false;
	private volatile long sleepTimeInMillis = 1000 * 5;

	public CacheUpdateThread(Cache<?> cache) {
		this.cache = cache;
		this.setName(cache.getClass().getSimpleName() + " update thread");
	}

	public synchronized void shutdown() {
		if (shutdown)
			return;
		shutdown = true;
		// Wakes run from its wait so shutdown takes effect without waiting out the interval; run
		// checks the flag again after waking.
		notify();
	}

	public void run() {
		long waitTimeInMillis = 0;
		long currentTimeInMillis = 0;
		while (true) {
			synchronized (this) {
				if (shutdown) {
					break;
				}
				try {
					if (waitTimeInMillis > 0)
						wait(waitTimeInMillis);
				} catch (InterruptedException ex) {
				}
				if (shutdown) {
					break;
				}
			}

			currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
			cache.update();
			// The time update took is subtracted from the five seconds: an update taking 1200 ms
			// leaves a 3800 ms wait. An update of five seconds or more gives a wait of zero or
			// less, so the next update starts at once.
			waitTimeInMillis = sleepTimeInMillis - (Calendar.getInstance().getTimeInMillis() - currentTimeInMillis);
		}
	}
}

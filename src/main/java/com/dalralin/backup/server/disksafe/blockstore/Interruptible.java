/*
 * Polled during long block store work so that it can stop with InterruptedException.
 */
package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Lets a long block store operation stop when the task that runs it is interrupted.
 */
public interface Interruptible {
	void checkInterrupt() throws InterruptedException;
}

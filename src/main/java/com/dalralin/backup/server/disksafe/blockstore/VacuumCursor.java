/*
 * Step-by-step vacuum: callers call continueVacuum until it returns false and then close the
 * cursor.
 */
package com.dalralin.backup.server.disksafe.blockstore;

/**
 * A vacuum of a block store in progress: each step frees some pages.
 */
public interface VacuumCursor {
	/** Frees the next page; false when there is nothing left to free. */
	boolean continueVacuum() throws BlockStoreException;

	void close() throws BlockStoreException;
}

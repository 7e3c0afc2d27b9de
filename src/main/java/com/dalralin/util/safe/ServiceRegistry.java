/*
 * A process-wide list of services that keeps registration order. Both methods are synchronized,
 * and getServices returns a copy so callers can iterate while others register; duplicates are
 * kept.
 */
package com.dalralin.util.safe;

import java.util.ArrayList;
import java.util.List;

import com.dalralin.Wrapper;

/**
 * The services that {@link com.dalralin.ServiceWrapper} starts, in the order of registration.
 */
public class ServiceRegistry {
	private static final List<Wrapper> services = new ArrayList<Wrapper>();

	public static synchronized void register(Wrapper service) {
		services.add(service);
	}

	public static synchronized List<Wrapper> getServices() {
		return new ArrayList<Wrapper>(services);
	}
}

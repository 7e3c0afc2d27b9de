/*
 * Gives outside code its only way to build a DiskSafeMetaDataEAO, whose constructor is
 * package-private; each call wraps the given entity manager in a new object.
 */
package com.dalralin.backup.server.disksafe.metadata;

import javax.persistence.EntityManager;

/**
 * Gives the access object over a disk safe's entity manager.
 */
public final class DiskSafeMetaDataEAOFactory {
	private DiskSafeMetaDataEAOFactory() {
	}

	public static DiskSafeMetaDataEAO create(EntityManager em) {
		return new DiskSafeMetaDataEAO(em);
	}
}

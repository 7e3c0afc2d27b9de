/*
 * Runs the JPA reads and writes of one disk safe's metadata database on the entity manager it is
 * given: the single metadata row, the recovery points and the devices. It keeps no state but that
 * manager and never begins a transaction, so transactions are the caller's. List queries return
 * managed entities ordered by id or unique ID. Outside the package it is built through
 * DiskSafeMetaDataEAOFactory, since its constructor is package-private.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import mazz.i18n.annotation.I18NMessage;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;

/**
 * Reads and writes the rows of a disk safe's metadata database through its entity manager.
 */
public class DiskSafeMetaDataEAO {
	@I18NMessage("The directory holds no disk safe metadata")
	public static final String NO_METADATA = "Errors.Metadata.no-disk-safe-metadata";

	private final EntityManager em;

	DiskSafeMetaDataEAO(EntityManager em) {
		this.em = em;
	}

	public void createMetaData(DiskSafeMetaData metaData) {
		em.persist(metaData);
	}

	/**
	 * Takes the first row, since the table is expected to hold one. An empty table raises
	 * NO_METADATA rather than returning null, so getMetaDataVersion and openMetaData fail the same
	 * way on an empty database.
	 */
	private DiskSafeMetaData findMetaData() throws MetaDataException {
		List<?> result = em.createQuery("FROM DiskSafeMetaData").getResultList();
		if (result.isEmpty()) {
			throw new MetaDataException(NO_METADATA);
		}
		return (DiskSafeMetaData) result.get(0);
	}

	public int getMetaDataVersion() throws MetaDataException {
		return findMetaData().getVersion();
	}

	public DiskSafeMetaData openMetaData() throws MetaDataException {
		return findMetaData();
	}

	/** Adds a recovery point, which gets its id at once. */
	public RecoveryPoint createRecoveryPoint() {
		RecoveryPoint rp = new RecoveryPoint();
		em.persist(rp);
		// Flushing makes the database insert the row now, so the generated id is already set on rp
		// when it is returned.
		em.flush();
		return rp;
	}

	public RecoveryPoint findRecoveryPoint(long rpID) {
		return em.find(RecoveryPoint.class, rpID);
	}

	@SuppressWarnings("unchecked")
	public List<RecoveryPoint> getRecoveryPoints() {
		return em.createQuery("FROM RecoveryPoint AS x ORDER BY x.id").getResultList();
	}

	public Long getRecoveryPointCount() {
		return (Long) em.createQuery("SELECT COUNT(*) FROM RecoveryPoint").getSingleResult();
	}

	@SuppressWarnings("unchecked")
	public List<Long> getRecoveryPointIDs() {
		return em.createQuery("SELECT x.id FROM RecoveryPoint AS x ORDER BY x.id").getResultList();
	}

	@SuppressWarnings("unchecked")
	public List<RecoveryPoint> getNondeletedRecoveryPoints() {
		// The positional ? is bound as parameter 1 below. Deleted points stay in the table and are
		// only left out by this query.
		Query query = em.createQuery("FROM RecoveryPoint AS x WHERE x.state <> ? ORDER BY x.id");
		query.setParameter(1, RecoveryPoint.RecoveryPointState.DELETED);
		return query.getResultList();
	}

	public Device findDevice(String deviceID) {
		return em.find(Device.class, deviceID);
	}

	@SuppressWarnings("unchecked")
	public List<Device> getAllDevices() {
		return em.createQuery("FROM Device AS x ORDER BY x.uniqueID").getResultList();
	}

	@SuppressWarnings("unchecked")
	public List<Device> getNonremovedDevices() {
		// Removed devices keep their rows, as with recovery points, and this query is what leaves
		// them out.
		Query query = em.createQuery("FROM Device AS x WHERE x.state <> ? ORDER BY x.uniqueID");
		query.setParameter(1, Device.DeviceState.REMOVED);
		return query.getResultList();
	}
}

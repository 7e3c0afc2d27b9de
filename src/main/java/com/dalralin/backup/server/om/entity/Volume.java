/*
 * Persists a storage volume: a unique name, a directory path, the measure its quotas use, and the
 * soft and hard quota values. Its key is a random UUID assigned when the object is built and split
 * into two columns. equals and hashCode compare only that UUID.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

import com.dalralin.backup.server.om.uuid.UUID;

/**
 * A storage volume: a directory that holds disk safes, with a soft and a hard quota in bytes on
 * what its disk safes use. The key columns are volumeIDLeast and volumeIDMost, which
 * DiskSafePointer's join columns name.
 */
@Entity
public class Volume implements BaseEntity<UUID>, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * What the quotas are measured against: the size of the volume's disk safes on disk, or the
	 * sum of their deltas.
	 */
	public enum VolumeQuotaType {
		ON_DISK_SIZE,
		DELTA_SIZE
	}

	/**
	 * A random id is set in the constructor, so equals and hashCode work before the first save.
	 * JPA replaces it with the stored id on load.
	 */
	@EmbeddedId
	@AttributeOverrides({
			@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "volumeIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "volumeIDMost"))
	})
	private UUID id;

	@Column(nullable = false, unique = true)
	private String name;

	@Column
	private String description;

	@Column(nullable = false)
	private String volumePath;

	@Column(nullable = false)
	private VolumeQuotaType volumeQuotaType = VolumeQuotaType.ON_DISK_SIZE;

	/**
	 * Both quotas are not-null columns with no default, so they must be set before a volume is
	 * saved.
	 */
	@Column(nullable = false)
	private Double softQuota;

	@Column(nullable = false)
	private Double hardQuota;

	public Volume() {
		this.id = UUID.randomUUID();
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVolumePath() {
		return volumePath;
	}

	public void setVolumePath(String volumePath) {
		this.volumePath = volumePath;
	}

	public VolumeQuotaType getVolumeQuotaType() {
		return volumeQuotaType;
	}

	public void setVolumeQuotaType(VolumeQuotaType volumeQuotaType) {
		this.volumeQuotaType = volumeQuotaType;
	}

	public Double getSoftQuota() {
		return softQuota;
	}

	public void setSoftQuota(Double softQuota) {
		this.softQuota = softQuota;
	}

	public Double getHardQuota() {
		return hardQuota;
	}

	public void setHardQuota(Double hardQuota) {
		this.hardQuota = hardQuota;
	}

	public boolean equals(Object o) {
		// Only the UUID counts, so two volumes with the same id but different names or quotas are
		// equal.
		return o instanceof Volume && id.equals(((Volume) o).getId());
	}

	public int hashCode() {
		return id.hashCode();
	}
}

/*
 * Stores the disk details the agent reported as an entity with a generated id, shared by the
 * devices that point at it through Device.lastDiskInfo.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * What the agent reported about a disk: its serial number, sector size and number of sectors.
 */
@Entity
public class DiskInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The id is generated by the database on persist; with no setters, the other fields keep the
	 * constructor's values.
	 */
	@Id
	@GeneratedValue
	private Long id;

	@Column
	private String serialNumber;

	@Column
	private Integer sectorSize;

	@Column
	private Long numSectors;

	/**
	 * Left for JPA, which builds the entity empty and then fills its fields from the row.
	 */
	protected DiskInfo() {
	}

	public DiskInfo(String serialNumber, Integer sectorSize, Long numSectors) {
		this.serialNumber = serialNumber;
		this.sectorSize = sectorSize;
		this.numSectors = numSectors;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public Integer getSectorSize() {
		return sectorSize;
	}

	public Long getNumSectors() {
		return numSectors;
	}
}

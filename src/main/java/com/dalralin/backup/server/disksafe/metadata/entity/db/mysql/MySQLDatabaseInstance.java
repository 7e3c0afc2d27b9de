/*
 * MySQL server instance entity adding its three version parts as nullable columns of the shared
 * instance table.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;

/**
 * A MySQL server instance, with the parts of its version (5.0.13 is major 5, minor 0, revision 13).
 */
@Entity
public class MySQLDatabaseInstance extends DatabaseInstance {
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so a part can be null; rows of other instance types also leave these columns null.
	 */
	@Column
	private Integer versionMajor;

	@Column
	private Integer versionMinor;

	@Column
	private Integer versionRevision;

	public Integer getVersionMajor() {
		return versionMajor;
	}

	public void setVersionMajor(Integer versionMajor) {
		this.versionMajor = versionMajor;
	}

	public Integer getVersionMinor() {
		return versionMinor;
	}

	public void setVersionMinor(Integer versionMinor) {
		this.versionMinor = versionMinor;
	}

	public Integer getVersionRevision() {
		return versionRevision;
	}

	public void setVersionRevision(Integer versionRevision) {
		this.versionRevision = versionRevision;
	}
}

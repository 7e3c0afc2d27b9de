/*
 * Base of constraints, indexes and triggers: a mapped superclass whose embedded key combines the
 * object's name with its owning DatabaseTable, so each entity subclass inherits those key columns.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.MappedSuperclass;

/**
 * A constraint, index or trigger of a {@link DatabaseTable}, keyed by its name within it.
 */
@MappedSuperclass
public abstract class DatabaseTableObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Never null; name and table are the primary key, so set both before the object is saved.
	 */
	@EmbeddedId
	private DatabaseTableObjectPK id = new DatabaseTableObjectPK();

	protected DatabaseTableObject() {
	}

	protected DatabaseTableObject(String name) {
		id.setName(name);
	}

	public DatabaseTableObjectPK getId() {
		return id;
	}

	public String getName() {
		return id.getName();
	}

	public void setName(String name) {
		id.setName(name);
	}

	public DatabaseTable getTable() {
		return id.getTable();
	}

	public void setTable(DatabaseTable table) {
		id.setTable(table);
	}
}

/*
 * Base of tables, views and stored procedures: a mapped superclass with no table of its own, whose
 * embedded key of name plus owning Database is inherited by each entity subclass.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.MappedSuperclass;

/**
 * A table, view or stored procedure of a {@link Database}, keyed by its name within it.
 */
@MappedSuperclass
public abstract class DatabaseObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Never null; name and database are key columns, so set both before the object is saved.
	 */
	@EmbeddedId
	private DatabaseObjectPK id = new DatabaseObjectPK();

	protected DatabaseObject() {
	}

	protected DatabaseObject(String name) {
		id.setName(name);
	}

	public DatabaseObjectPK getId() {
		return id;
	}

	public String getName() {
		return id.getName();
	}

	public void setName(String name) {
		id.setName(name);
	}

	public Database getDatabase() {
		return id.getDatabase();
	}

	public void setDatabase(Database database) {
		id.setDatabase(database);
	}
}

/*
 * Composite key of a table, view or stored procedure: its name plus a many-to-one link to its
 * Database. The accessors are package-private, so a key changes only through classes of this
 * package.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

/**
 * The key of a table, view or stored procedure: its name within its database.
 */
@Embeddable
public class DatabaseObjectPK implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	@ManyToOne
	private Database database;

	String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	Database getDatabase() {
		return database;
	}

	void setDatabase(Database database) {
		this.database = database;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DatabaseObjectPK)) {
			return false;
		}
		DatabaseObjectPK other = (DatabaseObjectPK) o;
		// Databases are compared by their own DatabasePK, not by reference. Keys for "orders" in
		// two separately loaded copies of one database are equal, and when both databases are null
		// only the names count.
		return Objects.equals(name, other.name)
				&& Objects.equals(database == null ? null : database.getId(), other.database == null ? null : other.database.getId());
	}

	@Override
	public int hashCode() {
		// Built from the same values as equals, so equal keys hash alike.
		return Objects.hash(name, database == null ? null : database.getId());
	}
}

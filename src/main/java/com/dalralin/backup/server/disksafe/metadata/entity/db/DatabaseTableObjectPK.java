/*
 * Composite key of a constraint, index or trigger: its name plus a many-to-one link to its
 * DatabaseTable. The accessors are package-private, so a key changes only through classes of this
 * package.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

/**
 * The key of a constraint, index or trigger: its name within its table.
 */
@Embeddable
public class DatabaseTableObjectPK implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	@ManyToOne
	private DatabaseTable table;

	String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	DatabaseTable getTable() {
		return table;
	}

	void setTable(DatabaseTable table) {
		this.table = table;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DatabaseTableObjectPK)) {
			return false;
		}
		DatabaseTableObjectPK other = (DatabaseTableObjectPK) o;
		// Tables are compared by their DatabaseObjectPK, which compares databases by DatabasePK.
		// Equality therefore walks the object name, table name, database name and instance id, so
		// index "idx_a" on table "t" of database "d" on instance 3 equals any other key with those
		// four values.
		return Objects.equals(name, other.name)
				&& Objects.equals(table == null ? null : table.getId(), other.table == null ? null : other.table.getId());
	}

	@Override
	public int hashCode() {
		// Built from the same values as equals, so equal keys hash alike.
		return Objects.hash(name, table == null ? null : table.getId());
	}
}

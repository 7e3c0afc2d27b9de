/*
 * Constraint entity holding the statement that adds the constraint, keyed by constraint name and
 * owning table.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A constraint of a {@link DatabaseTable} and the statement that adds it.
 */
@Entity
public class DatabaseTableConstraint extends DatabaseTableObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Held in schemaText, at most 32672 characters; JPQL refers to it as schema.
	 */
	@Column(name = "schemaText", length = 32672)
	private String schema;

	public DatabaseTableConstraint() {
	}

	public DatabaseTableConstraint(String name) {
		super(name);
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
}

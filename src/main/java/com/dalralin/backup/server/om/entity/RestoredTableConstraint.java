/*
 * Records a constraint restored on a table, with its definition kept as a large object in a
 * schemaText column.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;

/**
 * A constraint that a database restore run restored on a table.
 */
@Entity
public class RestoredTableConstraint extends RestoredTableObject {
	private static final long serialVersionUID = 1L;

	@Lob
	@Column(name = "schemaText")
	private String schema;

	public RestoredTableConstraint() {
	}

	public RestoredTableConstraint(RestoredTable restoredTable, String name, String schema) {
		super(restoredTable, name);
		this.schema = schema;
	}

	/**
	 * Leaves the table link null, so the list side of RestoredTable does not connect this
	 * constraint to any table.
	 */
	public RestoredTableConstraint(String name, String schema) {
		this(null, name, schema);
	}
}

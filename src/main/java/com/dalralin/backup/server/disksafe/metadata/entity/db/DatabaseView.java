/*
 * View entity that adds the view's defining statement to the name-and-database key it inherits.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * A view of a {@link Database} and the statement that defines it.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class DatabaseView extends DatabaseObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Held in schemaText, up to 32672 characters; JPQL uses the field name schema.
	 */
	@Column(name = "schemaText", length = 32672)
	private String schema;

	public DatabaseView() {
	}

	public DatabaseView(String name) {
		super(name);
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
}

package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * A constraint of a {@link DatabaseTable} and the statement that adds it.
 */
@Entity
public class DatabaseTableConstraint implements Serializable {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private DatabaseTableObjectPK id = new DatabaseTableObjectPK();

	@Column(name = "schemaText", length = 32672)
	private String schema;

	public DatabaseTableConstraint() {
	}

	public DatabaseTableConstraint(String name) {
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

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
}

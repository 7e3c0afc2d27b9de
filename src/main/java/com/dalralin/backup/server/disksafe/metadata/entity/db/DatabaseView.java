package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * A view of a {@link Database} and the statement that defines it.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class DatabaseView implements Serializable {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private DatabaseObjectPK id = new DatabaseObjectPK();

	@Column(name = "schemaText", length = 32672)
	private String schema;

	public DatabaseView() {
	}

	public DatabaseView(String name) {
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

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
}

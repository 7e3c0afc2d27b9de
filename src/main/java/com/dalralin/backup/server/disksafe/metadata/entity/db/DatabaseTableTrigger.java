package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * A trigger on a {@link DatabaseTable}: the statement that creates it, its event (INSERT, UPDATE,
 * DELETE) and its timing (BEFORE, AFTER).
 */
@Entity
public class DatabaseTableTrigger implements Serializable {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private DatabaseTableObjectPK id = new DatabaseTableObjectPK();

	@Column(name = "schemaText", length = 32672)
	private String schema;

	@Column
	private String event;

	@Column
	private String timing;

	public DatabaseTableTrigger() {
	}

	public DatabaseTableTrigger(String name) {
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

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getTiming() {
		return timing;
	}

	public void setTiming(String timing) {
		this.timing = timing;
	}
}

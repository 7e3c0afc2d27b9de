/*
 * Trigger entity holding its creating statement, event and timing as plain strings, keyed by
 * trigger name and owning table.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A trigger on a {@link DatabaseTable}: the statement that creates it, its event (INSERT, UPDATE,
 * DELETE) and its timing (BEFORE, AFTER).
 */
@Entity
public class DatabaseTableTrigger extends DatabaseTableObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Held in schemaText, at most 32672 characters; JPQL refers to it as schema.
	 */
	@Column(name = "schemaText", length = 32672)
	private String schema;

	/**
	 * A plain string; nothing here limits it to INSERT, UPDATE or DELETE.
	 */
	@Column
	private String event;

	/**
	 * A plain string as well; nothing here limits it to BEFORE or AFTER.
	 */
	@Column
	private String timing;

	public DatabaseTableTrigger() {
	}

	public DatabaseTableTrigger(String name) {
		super(name);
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

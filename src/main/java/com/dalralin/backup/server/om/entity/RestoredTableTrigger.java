/*
 * Records a trigger restored on a table: its definition as a large object, plus the event and
 * timing strings.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;

/**
 * A trigger that a database restore run restored on a table.
 */
@Entity
public class RestoredTableTrigger extends RestoredTableObject {
	private static final long serialVersionUID = 1L;

	@Lob
	@Column(name = "schemaText")
	private String schema;

	@Column
	private String event;

	@Column
	private String timing;

	public RestoredTableTrigger() {
	}

	/**
	 * Takes the table first, so the owning link that RestoredTable's trigger list relies on is set
	 * from the start.
	 */
	public RestoredTableTrigger(RestoredTable restoredTable, String name, String schema, String event, String timing) {
		super(restoredTable, name);
		this.schema = schema;
		this.event = event;
		this.timing = timing;
	}
}

package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

/**
 * A trigger that a database restore run restored on a table.
 */
@Entity
public class RestoredTableTrigger implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private RestoredTable restoredTable;

	@Column
	private String name;

	@Lob
	@Column(name = "schemaText")
	private String schema;

	@Column
	private String event;

	@Column
	private String timing;

	public RestoredTableTrigger() {
	}

	public RestoredTableTrigger(RestoredTable restoredTable, String name, String schema, String event, String timing) {
		this.restoredTable = restoredTable;
		this.name = name;
		this.schema = schema;
		this.event = event;
		this.timing = timing;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

/**
 * A constraint that a database restore run restored on a table.
 */
@Entity
public class RestoredTableConstraint implements BaseEntity<Long>, Serializable {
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

	public RestoredTableConstraint() {
	}

	public RestoredTableConstraint(RestoredTable restoredTable, String name, String schema) {
		this.restoredTable = restoredTable;
		this.name = name;
		this.schema = schema;
	}

	public RestoredTableConstraint(String name, String schema) {
		this(null, name, schema);
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

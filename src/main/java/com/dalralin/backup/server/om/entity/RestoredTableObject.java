/*
 * Shared mapping for objects restored on a table. Each subclass entity gets a generated id, a name
 * and a many-to-one link to the restored table, and that link is the owning side of
 * RestoredTable's child lists.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * A constraint, index or trigger that a database restore run restored on a table.
 */
@MappedSuperclass
public abstract class RestoredTableObject implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private RestoredTable restoredTable;

	@Column
	private String name;

	protected RestoredTableObject() {
	}

	protected RestoredTableObject(RestoredTable restoredTable, String name) {
		this.restoredTable = restoredTable;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

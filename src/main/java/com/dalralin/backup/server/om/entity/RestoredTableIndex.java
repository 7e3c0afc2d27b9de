package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * An index that a database restore run restored on a table.
 */
@Entity
public class RestoredTableIndex implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private RestoredTable restoredTable;

	@Column
	private String name;

	@Column
	private String columnName;

	@Column
	private Boolean uniqueIndex;

	@Column
	private String indexType;

	public RestoredTableIndex() {
	}

	public RestoredTableIndex(RestoredTable restoredTable, String name, String columnName, Boolean unique, String indexType) {
		this.restoredTable = restoredTable;
		this.name = name;
		this.columnName = columnName;
		this.uniqueIndex = unique;
		this.indexType = indexType;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

/*
 * Records an index restored on a table, with one column name, its kind and whether it is unique.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * An index that a database restore run restored on a table.
 */
@Entity
public class RestoredTableIndex extends RestoredTableObject {
	private static final long serialVersionUID = 1L;

	@Column
	private String columnName;

	/**
	 * A Boolean, so it may be null as well as true or false.
	 */
	@Column
	private Boolean uniqueIndex;

	@Column
	private String indexType;

	public RestoredTableIndex() {
	}

	public RestoredTableIndex(RestoredTable restoredTable, String name, String columnName, Boolean unique, String indexType) {
		super(restoredTable, name);
		this.columnName = columnName;
		this.uniqueIndex = unique;
		this.indexType = indexType;
	}
}

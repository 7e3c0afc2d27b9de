/*
 * Index entity recording one column name, a uniqueness flag and an index type, keyed by index name
 * and owning table.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * An index of a {@link DatabaseTable}: the column it covers, whether it is unique and its type.
 */
@Entity
public class DatabaseTableIndex extends DatabaseTableObject {
	private static final long serialVersionUID = 1L;

	@Column
	private String columnName;

	/**
	 * Mapped to the column uniqueIndex. The value is boxed, so it can be null, and unboxing a null
	 * throws NullPointerException.
	 */
	@Column(name = "uniqueIndex")
	private Boolean unique;

	/**
	 * Free text; nothing here restricts its values.
	 */
	@Column
	private String indexType;

	public DatabaseTableIndex() {
	}

	public DatabaseTableIndex(String name) {
		super(name);
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public Boolean getUnique() {
		return unique;
	}

	public void setUnique(Boolean unique) {
		this.unique = unique;
	}

	public String getIndexType() {
		return indexType;
	}

	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}
}

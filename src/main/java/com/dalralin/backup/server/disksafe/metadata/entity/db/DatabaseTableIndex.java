package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

/**
 * An index of a {@link DatabaseTable}: the column it covers, whether it is unique and its type.
 */
@Entity
public class DatabaseTableIndex implements Serializable {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private DatabaseTableObjectPK id = new DatabaseTableObjectPK();

	@Column
	private String columnName;

	@Column(name = "uniqueIndex")
	private Boolean unique;

	@Column
	private String indexType;

	public DatabaseTableIndex() {
	}

	public DatabaseTableIndex(String name) {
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

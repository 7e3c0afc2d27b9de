/*
 * MySQL table entity that keeps the storage engine and the CREATE TABLE statement split into its
 * column list and its trailing options.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;

/**
 * A MySQL table: its storage engine, the parenthesised column list of its CREATE TABLE
 * (schemaColumns) and the table options after it (schemaMetadata).
 */
@Entity
public class MySQLDatabaseTable extends DatabaseTable {
	private static final long serialVersionUID = 1L;

	/**
	 * The engine name as free text.
	 */
	@Column
	private String engine;

	/**
	 * Up to 32672 characters, the same cap as the whole statement in schemaText.
	 */
	@Column(length = 32672)
	private String schemaColumns;

	/**
	 * Capped at 4096 characters.
	 */
	@Column(length = 4096)
	private String schemaMetadata;

	public MySQLDatabaseTable() {
	}

	public MySQLDatabaseTable(String name) {
		super(name);
	}

	public String getEngine() {
		return engine;
	}

	public void setEngine(String engine) {
		this.engine = engine;
	}

	public String getSchemaColumns() {
		return schemaColumns;
	}

	public void setSchemaColumns(String schemaColumns) {
		this.schemaColumns = schemaColumns;
	}

	public String getSchemaMetadata() {
		return schemaMetadata;
	}

	public void setSchemaMetadata(String schemaMetadata) {
		this.schemaMetadata = schemaMetadata;
	}
}

package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.CollectionOfElements;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;

/**
 * A MySQL table: its storage engine, the parenthesised column list of its CREATE TABLE
 * (schemaColumns), the table options after it (schemaMetadata) and its status values by name
 * (TABLE_ROWS and the like).
 */
@Entity
public class MySQLDatabaseTable extends DatabaseTable {
	private static final long serialVersionUID = 1L;

	@Column
	private String engine;

	@Column(length = 32672)
	private String schemaColumns;

	@Column(length = 4096)
	private String schemaMetadata;

	@CollectionOfElements
	@Column(length = 4096)
	private Map<String, String> stats = new HashMap<String, String>();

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

	public Map<String, String> getStats() {
		return stats;
	}

	public void setStats(Map<String, String> stats) {
		this.stats = stats;
	}
}

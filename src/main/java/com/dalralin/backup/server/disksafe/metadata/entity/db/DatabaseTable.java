/*
 * Table entity that adds the CREATE statement text and a map of status values to the
 * name-and-database key it inherits from DatabaseObject. The status map is an element collection,
 * saved in its own table next to the table row. Constraints, indexes and triggers are carried in
 * unmapped lists and saved as separate rows. Each of them points back here through a key that
 * compares tables by their key.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Transient;

import org.hibernate.annotations.CollectionOfElements;

/**
 * A table of a {@link Database}. Its constraints, indexes and triggers are rows of their own; the
 * lists here carry them from discovery into the recovery point and are filled again by whoever
 * restores the table.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class DatabaseTable extends DatabaseObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Held in schemaText, up to 32672 characters; JPQL refers to it as schema.
	 */
	@Column(name = "schemaText", length = 32672)
	private String schema;

	/** Status values by name (TABLE_ROWS and the like); the restore reads them from any table. */
	@CollectionOfElements
	@Column(length = 4096)
	private Map<String, String> stats = new HashMap<String, String>();

	/**
	 * Not mapped. Adding a constraint here does not set its table; setTable must be called on it
	 * for its key to point here.
	 */
	@Transient
	private List<DatabaseTableConstraint> constraints = new ArrayList<DatabaseTableConstraint>();

	@Transient
	private List<DatabaseTableIndex> indexes = new ArrayList<DatabaseTableIndex>();

	@Transient
	private List<DatabaseTableTrigger> triggers = new ArrayList<DatabaseTableTrigger>();

	public DatabaseTable() {
	}

	public DatabaseTable(String name) {
		super(name);
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public List<DatabaseTableConstraint> getConstraints() {
		return constraints;
	}

	/**
	 * Replaces the list; nothing on the new elements is changed.
	 */
	public void setConstraints(List<DatabaseTableConstraint> constraints) {
		this.constraints = constraints;
	}

	public List<DatabaseTableIndex> getIndexes() {
		return indexes;
	}

	public void setIndexes(List<DatabaseTableIndex> indexes) {
		this.indexes = indexes;
	}

	public List<DatabaseTableTrigger> getTriggers() {
		return triggers;
	}

	public void setTriggers(List<DatabaseTableTrigger> triggers) {
		this.triggers = triggers;
	}

	public Map<String, String> getStats() {
		return stats;
	}

	/**
	 * Replaces the map object; each value is mapped to a column of length 4096.
	 */
	public void setStats(Map<String, String> stats) {
		this.stats = stats;
	}
}

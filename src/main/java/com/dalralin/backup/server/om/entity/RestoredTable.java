/*
 * Records a restored table, its total and restored row counts, and the constraints, triggers and
 * indexes restored on it. The three child lists are owned from the child side through the
 * restoredTable field, and every operation on the table cascades to them.
 */
package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

/**
 * A table that a database restore run restored, or failed to, with the constraints, triggers
 * and indexes restored on it and the rows copied.
 */
@Entity
public class RestoredTable extends RestoredSchemaObject {
	private static final long serialVersionUID = 1L;

	@Column
	private long totalRowCount;

	@Column
	private long restoredRowCount;

	/**
	 * Because the child owns the link, a child added to any of these lists keeps its table only if
	 * its own restoredTable points back here.
	 */
	@OneToMany(mappedBy = "restoredTable", cascade = CascadeType.ALL)
	private List<RestoredTableConstraint> restoredConstraints = new ArrayList<RestoredTableConstraint>();

	@OneToMany(mappedBy = "restoredTable", cascade = CascadeType.ALL)
	private List<RestoredTableTrigger> restoredTriggers = new ArrayList<RestoredTableTrigger>();

	@OneToMany(mappedBy = "restoredTable", cascade = CascadeType.ALL)
	private List<RestoredTableIndex> restoredIndexes = new ArrayList<RestoredTableIndex>();

	public RestoredTable() {
	}

	/**
	 * A table starts with no schema text; setSchema can fill it in later.
	 */
	public RestoredTable(String name) {
		super(name, null);
	}

	public void setTotalRowCount(long totalRowCount) {
		this.totalRowCount = totalRowCount;
	}

	public long getRestoredRowCount() {
		return restoredRowCount;
	}

	/**
	 * Adds to the running total rather than replacing it; calls with 500 and then 250 leave 750.
	 */
	public void incrementRestoredRowCount(long rows) {
		restoredRowCount += rows;
	}

	public List<RestoredTableConstraint> getRestoredConstraints() {
		return restoredConstraints;
	}

	public List<RestoredTableTrigger> getRestoredTriggers() {
		return restoredTriggers;
	}

	public List<RestoredTableIndex> getRestoredIndexes() {
		return restoredIndexes;
	}
}

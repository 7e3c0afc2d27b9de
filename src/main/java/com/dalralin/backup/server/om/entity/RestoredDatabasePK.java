/*
 * Composite key of a restored database: a restore run's context, joined on its two key columns,
 * plus the database name, so a run holds each database name at most once. Equality goes by the
 * context's id, not the context object.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

/**
 * The key of a restored database: the restore run's context and the database name.
 */
@Embeddable
public class RestoredDatabasePK implements Serializable {
	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast"),
			@JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost")
	})
	private TaskExecutionContext taskExecutionContext;

	@Column(name = "databaseName")
	private String databaseName;

	/**
	 * Used by JPA to build the key when loading; the setters then fill it.
	 */
	public RestoredDatabasePK() {
	}

	public RestoredDatabasePK(TaskExecutionContext taskExecutionContext, String databaseName) {
		this.taskExecutionContext = taskExecutionContext;
		this.databaseName = databaseName;
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return taskExecutionContext;
	}

	public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
		this.taskExecutionContext = taskExecutionContext;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RestoredDatabasePK)) {
			return false;
		}
		RestoredDatabasePK other = (RestoredDatabasePK) obj;
		// Compares context ids rather than contexts, so separately loaded copies of one run
		// compare equal.
		Object id = taskExecutionContext == null ? null : taskExecutionContext.getId();
		Object otherId = other.taskExecutionContext == null ? null : other.taskExecutionContext.getId();
		// A null matches only a null, so two keys with no context and the same name are equal.
		return (id == null ? otherId == null : id.equals(otherId))
				&& (databaseName == null ? other.databaseName == null : databaseName.equals(other.databaseName));
	}

	@Override
	public int hashCode() {
		// Context id hash times 31 plus name hash; for an id hash of 5 and a name hash of 2 it
		// gives 157.
		return (taskExecutionContext == null ? 0 : taskExecutionContext.getId().hashCode()) * 31
				+ (databaseName == null ? 0 : databaseName.hashCode());
	}
}

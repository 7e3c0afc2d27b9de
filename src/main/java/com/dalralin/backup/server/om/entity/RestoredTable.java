package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * A table that a database restore run restored, or failed to, with the constraints, triggers
 * and indexes restored on it and the rows copied.
 */
@Entity
public class RestoredTable implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	@Column
	private String name;

	@Lob
	@Column(name = "schemaText")
	private String schema;

	@Column
	private boolean successful = true;

	@ManyToOne
	private TaskAlert alert;

	@ManyToMany
	private Collection<TaskLogMessage> errorLogMessages = new ArrayList<TaskLogMessage>();

	/** The link is kept in RestoredDatabase's list; this is its in-memory back-reference. */
	private transient RestoredDatabase restoredDatabase;

	@Column
	private long totalRowCount;

	@Column
	private long restoredRowCount;

	@OneToMany(mappedBy = "restoredTable", cascade = CascadeType.ALL)
	private List<RestoredTableConstraint> restoredConstraints = new ArrayList<RestoredTableConstraint>();

	@OneToMany(mappedBy = "restoredTable", cascade = CascadeType.ALL)
	private List<RestoredTableTrigger> restoredTriggers = new ArrayList<RestoredTableTrigger>();

	@OneToMany(mappedBy = "restoredTable", cascade = CascadeType.ALL)
	private List<RestoredTableIndex> restoredIndexes = new ArrayList<RestoredTableIndex>();

	public RestoredTable() {
	}

	public RestoredTable(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public TaskAlert getAlert() {
		return alert;
	}

	public void setAlert(TaskAlert alert) {
		this.alert = alert;
	}

	public void setErrorLogMessages(Collection<TaskLogMessage> errorLogMessages) {
		this.errorLogMessages = errorLogMessages;
	}

	public void setRestoredDatabase(RestoredDatabase restoredDatabase) {
		this.restoredDatabase = restoredDatabase;
	}

	public void setTotalRowCount(long totalRowCount) {
		this.totalRowCount = totalRowCount;
	}

	public long getRestoredRowCount() {
		return restoredRowCount;
	}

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

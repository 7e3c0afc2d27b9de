/*
 * Shared mapping for a restored table, view or stored procedure: each subclass entity gets these
 * columns in its own table, with a generated id. An object starts out successful; a failure is
 * recorded by clearing the flag and setting the alert and the error messages.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * What a database restore run keeps of each table, view or stored procedure it restored, or
 * failed to: its name, its schema, whether it succeeded and the alert and messages of a failure.
 */
@MappedSuperclass
public abstract class RestoredSchemaObject implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	@Column
	private String name;

	/**
	 * A large object in a column named schemaText, so long definitions fit.
	 */
	@Lob
	@Column(name = "schemaText")
	private String schema;

	/**
	 * Starts true, so an object counts as restored unless something marks it failed.
	 */
	@Column
	private boolean successful = true;

	@ManyToOne
	private TaskAlert alert;

	/**
	 * Many-to-many, so one log message can be named by several failed objects.
	 */
	@ManyToMany
	private Collection<TaskLogMessage> errorLogMessages = new ArrayList<TaskLogMessage>();

	/** The link is kept in RestoredDatabase's list; this is its in-memory back-reference. */
	private transient RestoredDatabase restoredDatabase;

	protected RestoredSchemaObject() {
	}

	protected RestoredSchemaObject(String name, String schema) {
		this.name = name;
		this.schema = schema;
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

	public boolean getSuccessful() {
		return successful;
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

	/**
	 * Keeps the given collection itself rather than a copy, so later changes to it show here.
	 */
	public void setErrorLogMessages(Collection<TaskLogMessage> errorLogMessages) {
		this.errorLogMessages = errorLogMessages;
	}

	public void setRestoredDatabase(RestoredDatabase restoredDatabase) {
		this.restoredDatabase = restoredDatabase;
	}
}

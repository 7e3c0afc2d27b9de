/*
 * An alert tied to one run's context and a key, with a creation time and an eagerly loaded list of
 * log messages held in a join table. Messages are added in memory and saved with the alert through
 * the cascade. Identity is the database id once one is assigned, which lets
 * TaskExecutionContext.addTaskAlert replace a stored alert with a newer copy of it.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An alert raised by a task run under a message key, with the log messages that tell of it.
 */
@Entity
public class TaskAlert implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	@Column(name = "id")
	private Long id;

	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast"),
			@JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost")
	})
	private TaskExecutionContext taskExecutionContext;

	@Column
	private String alertKey;

	/**
	 * Set when the object is built, not when it is saved.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column
	private Date createdOn = new Date();

	/**
	 * Every operation on the alert cascades to its messages, and the messages load with it.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinTable(name = "TASKALERT_TASKLOGMESSAGE",
			joinColumns = @JoinColumn(name = "taskAlertID", referencedColumnName = "id"),
			inverseJoinColumns = @JoinColumn(name = "taskLogMessageID", referencedColumnName = "id"))
	private Collection<TaskLogMessage> taskLogMessageCollection = new ArrayList<TaskLogMessage>();

	public TaskAlert() {
	}

	public TaskAlert(TaskExecutionContext taskExecutionContext, String alertKey) {
		this.taskExecutionContext = taskExecutionContext;
		this.alertKey = alertKey;
	}

	public Long getId() {
		return id;
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return taskExecutionContext;
	}

	public String getAlertKey() {
		return alertKey;
	}

	public void addTaskLogMessage(TaskLogMessage message) {
		taskLogMessageCollection.add(message);
	}

	public Collection<TaskLogMessage> getTaskLogMessageCollection() {
		return taskLogMessageCollection;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// An unsaved alert has a null id and equals only itself, so two unsaved alerts with the
		// same key stay distinct.
		return obj instanceof TaskAlert && id != null && id.equals(((TaskAlert) obj).getId());
	}

	@Override
	public int hashCode() {
		// Uses the identity hash while the id is null, to match equals, so an alert's hash changes
		// when it is first saved.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}

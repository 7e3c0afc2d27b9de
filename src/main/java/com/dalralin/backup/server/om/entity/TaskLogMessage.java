/*
 * Records one message that a task run logged: its level, a message key, and the arguments for that
 * key. Each message points to its run's execution context through the context's two UUID key
 * columns. It is stamped with its creation time, and equality follows its generated id once the
 * message has been saved.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A message that a task run logged: its level, message key and arguments.
 */
@Entity
public class TaskLogMessage implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	public enum Level {
		CONFIG, INFO, WARN, ERROR
	}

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

	/**
	 * Stored by constant name, so reordering Level's constants leaves saved rows intact, but
	 * renaming a constant does not.
	 */
	@Enumerated(EnumType.STRING)
	@Column
	private Level level;

	@Column
	private String messageKey;

	/**
	 * The arguments are kept together as one serialized ArrayList in a BLOB, so every argument
	 * must itself be Serializable.
	 */
	@Lob
	@Column(columnDefinition = "BLOB(2147483647)")
	private ArrayList<Serializable> parameters;

	/**
	 * Set when the object is built. A message loaded by JPA gets the stored time in place of this
	 * one.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column
	private Date createdOn = new Date();

	public TaskLogMessage() {
	}

	public TaskLogMessage(TaskExecutionContext taskExecutionContext, Level level, String messageKey, Serializable... parameters) {
		this.taskExecutionContext = taskExecutionContext;
		this.level = level;
		this.messageKey = messageKey;
		// The varargs are copied into a new ArrayList. An explicit null array gives an empty list,
		// while a single null argument gives a list that holds one null.
		this.parameters = parameters == null ? new ArrayList<Serializable>() : new ArrayList<Serializable>(Arrays.asList(parameters));
	}

	public Long getId() {
		return id;
	}

	/**
	 * Equal by id once saved, so that saved copies of one message are one message.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// An unsaved message has a null id, so it equals only itself, and two unsaved messages are
		// never equal.
		return obj instanceof TaskLogMessage && id != null && id.equals(((TaskLogMessage) obj).getId());
	}

	@Override
	public int hashCode() {
		// Before the message is saved, this falls back to the identity hash, in step with equals,
		// which compares references until an id exists.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}

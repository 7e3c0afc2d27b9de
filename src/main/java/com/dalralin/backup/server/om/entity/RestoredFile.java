/*
 * Records one path that a file restore run tried to write, and whether it succeeded, linked to
 * that run's context through the context's two key columns. Rows are built whole by the
 * constructor and have no setters.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

/**
 * A file that a restore run wrote, or failed to write, on the agent.
 */
@Entity
public class RestoredFile implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast"),
			@JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost")
	})
	private TaskExecutionContext taskExecutionContext;

	/**
	 * The column holds paths of up to 4096 characters.
	 */
	@Column(length = 4096)
	private String path;

	/**
	 * Primitive, so a file built with the no-argument constructor reads as not successful until it
	 * is loaded.
	 */
	@Column
	private boolean successful;

	public RestoredFile() {
	}

	public RestoredFile(TaskExecutionContext taskExecutionContext, String path, boolean successful) {
		this.taskExecutionContext = taskExecutionContext;
		this.path = path;
		this.successful = successful;
	}

	public Long getId() {
		return id;
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return taskExecutionContext;
	}

	public String getPath() {
		return path;
	}

	public boolean getSuccessful() {
		return successful;
	}
}

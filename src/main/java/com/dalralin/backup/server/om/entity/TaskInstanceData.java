/*
 * Stores one value that a task instance keeps under a key, one row per key, as a serialized
 * object. The row finds its owner through the instance's two UUID key columns, and its own id is
 * generated when the row is first saved.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

/**
 * One item of a task instance's data: a serialized value under a key.
 */
@Entity
public class TaskInstanceData implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Joins on both halves of the owning TaskInstance's embedded UUID key, so these two column
	 * names must match the ones that TaskInstance's key uses.
	 */
	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "taskInstanceIDLeast", referencedColumnName = "taskInstanceIDLeast"),
			@JoinColumn(name = "taskInstanceIDMost", referencedColumnName = "taskInstanceIDMost")
	})
	private TaskInstance owner;

	@Column(name = "dataKey")
	private String key;

	/**
	 * Written as serialized bytes in a BLOB sized to the largest int length, so any Serializable
	 * value fits.
	 */
	@Lob
	@Column(columnDefinition = "BLOB(2147483647)")
	private Serializable data;

	public TaskInstanceData() {
	}

	public TaskInstanceData(TaskInstance owner, String key, Serializable data) {
		this.owner = owner;
		this.key = key;
		this.data = data;
	}

	public Long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}
}

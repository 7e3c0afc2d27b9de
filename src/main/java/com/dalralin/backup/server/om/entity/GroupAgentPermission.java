/*
 * Stores a group name under a generated id, and has no link field of its own, so the row is
 * reached only from the agent side.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A group's permission on an agent. The agent owns it through the agentIDLeast and agentIDMost
 * columns that Agent's join columns put in this table.
 */
@Entity
public class GroupAgentPermission implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until the row is persisted; with no setter, only the generator assigns it.
	 */
	@Id
	@GeneratedValue
	private Long id;

	@Column(nullable = false)
	private String groupName;

	public Long getId() {
		return id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}

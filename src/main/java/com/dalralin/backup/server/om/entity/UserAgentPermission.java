/*
 * Persists one permission that ties a user to an agent. It has a generated id and a required user,
 * and the agent side of the link lives in columns this class does not map.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A user's permission on an agent. The agent owns it through the agentIDLeast and agentIDMost
 * columns that Agent's join columns put in this table.
 */
@Entity
public class UserAgentPermission implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * optional=false means every permission must name a user before it is saved.
	 */
	@ManyToOne(optional = false)
	private User user;

	public Long getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}

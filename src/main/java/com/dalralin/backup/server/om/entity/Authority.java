/*
 * Stores one role name granted to one user as its own row with a generated key; AllowedAuthority
 * lists the roles and the names they are stored under.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A role granted to a user.
 */
@Entity
public class Authority implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The roles that can be granted, each with the name that is stored.
	 */
	public enum AllowedAuthority {
		ADMIN("ROLE_ADMIN");

		private final String roleName;

		private AllowedAuthority(String roleName) {
			this.roleName = roleName;
		}

		public String getRoleName() {
			return roleName;
		}
	}

	/**
	 * Null until the entity is persisted and its key generated.
	 */
	@Id
	@GeneratedValue
	private Long id;

	/**
	 * With optional = false, an authority cannot be saved without its user.
	 */
	@ManyToOne(optional = false)
	private User user;

	@Column(nullable = false)
	private String roleName;

	/**
	 * The no-argument constructor exists because JPA requires one for loading.
	 */
	public Authority() {
	}

	public Authority(User user, String roleName) {
		this.user = user;
		this.roleName = roleName;
	}

	public Long getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public String getRoleName() {
		return roleName;
	}
}

/*
 * Persists a web-interface user: a unique username, a password column, an enabled flag and the
 * authorities granted to the user. The authority rows are loaded together with the user and
 * written along with it.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cascade;

/**
 * A user of the server's web interface, with the hash of its password and its granted authorities.
 * The table is not named USER, a reserved word in Derby.
 */
@Entity
@Table(name = "Users")
public class User implements BaseEntity<Long>, Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Both not null and unique, so saving a second user with a username already in use fails at
	 * the database.
	 */
	@Column(nullable = false, unique = true)
	private String username;

	@Column(nullable = false)
	private String password;

	/**
	 * A new user starts disabled until setEnabled(true) is called.
	 */
	@Column(nullable = false)
	private Boolean enabled = false;

	/**
	 * The user owns its authorities: each write cascades to them, and one left out of the list is
	 * deleted.
	 */
	@OneToMany(mappedBy = "user", cascade = { CascadeType.ALL }, fetch = FetchType.EAGER)
	@Cascade(value = { org.hibernate.annotations.CascadeType.DELETE_ORPHAN })
	private Collection<Authority> grantedAuthorities = new ArrayList<Authority>();

	public Long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Collection<Authority> getGrantedAuthorities() {
		return grantedAuthorities;
	}

	public void setGrantedAuthorities(Collection<Authority> grantedAuthorities) {
		this.grantedAuthorities = grantedAuthorities;
	}
}

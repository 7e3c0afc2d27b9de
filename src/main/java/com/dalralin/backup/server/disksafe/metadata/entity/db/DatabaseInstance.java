/*
 * Holds the connection details and server variables of a database server found on a device,
 * persisted as its own row with a generated id. All subclasses share one table, so vendor
 * subclasses add nullable columns to it. The databases list is not mapped. Each Database points
 * back to its instance through its key, and that key compares instances by this id.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Transient;

import org.hibernate.annotations.CollectionOfElements;

/**
 * A database server instance found on a device when it was backed up, as recorded in the disk
 * safe's metadata. Its databases are stored as rows of their own (see {@link Database}); the list
 * here carries them from discovery into the recovery point and is not read back.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class DatabaseInstance implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until the instance is persisted; database keys made before then all see a null instance
	 * id.
	 */
	@Id
	@GeneratedValue
	private Long id;

	@Column
	private String hostname;

	/**
	 * Boxed, so the port may be absent.
	 */
	@Column
	private Integer portNumber;

	@Column
	private String username;

	@Column
	private String password;

	/** The server's variables (basedir, datadir, innodb_*) by name. */
	@CollectionOfElements
	@Column(length = 4096)
	private Map<String, String> configuration = new HashMap<String, String>();

	/**
	 * Not mapped; the databases carried here are saved separately, each with its instance set in
	 * its own key.
	 */
	@Transient
	private List<Database> databases = new ArrayList<Database>();

	public Long getId() {
		return id;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Integer getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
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

	public Map<String, String> getConfiguration() {
		return configuration;
	}

	/**
	 * Replaces the map object itself; the map passed in is the one that gets persisted.
	 */
	public void setConfiguration(Map<String, String> configuration) {
		this.configuration = configuration;
	}

	public List<Database> getDatabases() {
		return databases;
	}

	/**
	 * Replaces the list; it does not set the instance on the databases it holds.
	 */
	public void setDatabases(List<Database> databases) {
		this.databases = databases;
	}
}

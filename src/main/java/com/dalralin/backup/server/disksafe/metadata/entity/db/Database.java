/*
 * Maps a database to a row keyed by the pair of its name and its owning DatabaseInstance, both
 * held in the embedded DatabasePK. Subclasses share this entity's single table. The name and
 * instance accessors read and write the key's fields directly. The table, view and procedure lists
 * are not mapped, so saving a Database stores none of them.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

/**
 * A database of a {@link DatabaseInstance}, keyed by its name and its instance. Its tables, views
 * and stored procedures are rows of their own; the lists here carry them from discovery into the
 * recovery point.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Database implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Never null, so constructors and setters write into it without a check; name and instance are
	 * both primary key columns and must be set before the database is persisted.
	 */
	@EmbeddedId
	private DatabasePK id = new DatabasePK();

	/**
	 * Not mapped; anything added here has to be saved as its own row, and adding it does not link
	 * it back to this database.
	 */
	@Transient
	private List<DatabaseTable> tables = new ArrayList<DatabaseTable>();

	@Transient
	private List<DatabaseView> views = new ArrayList<DatabaseView>();

	@Transient
	private List<DatabaseStoredProcedure> storedProcedures = new ArrayList<DatabaseStoredProcedure>();

	public Database() {
	}

	/**
	 * Leaves the instance null until setDatabaseInstance is called.
	 */
	public Database(String name) {
		id.name = name;
	}

	public DatabasePK getId() {
		return id;
	}

	public String getName() {
		return id.name;
	}

	public void setName(String name) {
		id.name = name;
	}

	public DatabaseInstance getDatabaseInstance() {
		return id.databaseInstance;
	}

	public void setDatabaseInstance(DatabaseInstance databaseInstance) {
		id.databaseInstance = databaseInstance;
	}

	public List<DatabaseTable> getTables() {
		return tables;
	}

	public void setTables(List<DatabaseTable> tables) {
		this.tables = tables;
	}

	public List<DatabaseView> getViews() {
		return views;
	}

	public void setViews(List<DatabaseView> views) {
		this.views = views;
	}

	public List<DatabaseStoredProcedure> getStoredProcedures() {
		return storedProcedures;
	}

	public void setStoredProcedures(List<DatabaseStoredProcedure> storedProcedures) {
		this.storedProcedures = storedProcedures;
	}

	@Embeddable
	public static class DatabasePK implements Serializable {
		private static final long serialVersionUID = 1L;

		private String name;

		@ManyToOne
		private DatabaseInstance databaseInstance;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof DatabasePK)) {
				return false;
			}
			DatabasePK other = (DatabasePK) o;
			// Instances are compared by their generated id, not by reference. Keys for "sales" on
			// two separately loaded copies of instance 7 are equal, and two keys whose instances
			// are unsaved (id null) are equal whenever their names match.
			return Objects.equals(name, other.name) && Objects.equals(instanceId(), other.instanceId());
		}

		@Override
		public int hashCode() {
			// Uses the same two values as equals, so equal keys hash alike.
			return Objects.hash(name, instanceId());
		}

		/**
		 * Null both when no instance is set and when the instance has no id yet.
		 */
		private Long instanceId() {
			return databaseInstance == null ? null : databaseInstance.getId();
		}
	}
}

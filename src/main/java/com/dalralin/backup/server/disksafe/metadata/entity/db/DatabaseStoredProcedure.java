/*
 * Stored procedure entity that adds the procedure's text to the name-and-database key it inherits.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * A stored procedure of a {@link Database} and the statement that creates it.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class DatabaseStoredProcedure extends DatabaseObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Held in the procedureText column, up to 32672 characters; SQL against the table uses
	 * procedureText, while JPQL uses the field name procedure.
	 */
	@Column(name = "procedureText", length = 32672)
	private String procedure;

	public DatabaseStoredProcedure() {
	}

	public DatabaseStoredProcedure(String name) {
		super(name);
	}

	public String getProcedure() {
		return procedure;
	}

	public void setProcedure(String procedure) {
		this.procedure = procedure;
	}
}

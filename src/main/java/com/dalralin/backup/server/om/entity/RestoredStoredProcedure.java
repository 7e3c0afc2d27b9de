/*
 * Records a restored stored procedure in its own table and passes the procedure's text to the
 * shared schema column.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Entity;

/**
 * A stored procedure that a database restore run restored, or failed to; its schema is the
 * procedure's text.
 */
@Entity
public class RestoredStoredProcedure extends RestoredSchemaObject {
	private static final long serialVersionUID = 1L;

	public RestoredStoredProcedure() {
	}

	public RestoredStoredProcedure(String name, String procedure) {
		super(name, procedure);
	}
}

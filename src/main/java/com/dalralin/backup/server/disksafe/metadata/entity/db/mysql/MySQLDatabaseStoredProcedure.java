/*
 * Adds no fields and shares DatabaseStoredProcedure's single table, told apart by its
 * discriminator value.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import javax.persistence.Entity;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;

/**
 * A MySQL stored procedure.
 */
@Entity
public class MySQLDatabaseStoredProcedure extends DatabaseStoredProcedure {
	private static final long serialVersionUID = 1L;

	public MySQLDatabaseStoredProcedure() {
	}

	public MySQLDatabaseStoredProcedure(String name) {
		super(name);
	}
}

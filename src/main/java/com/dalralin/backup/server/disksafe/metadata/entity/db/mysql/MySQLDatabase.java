/*
 * Adds no fields and, under the single-table strategy, lives in Database's table, told apart by
 * its discriminator value.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import javax.persistence.Entity;

import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;

/**
 * A MySQL database.
 */
@Entity
public class MySQLDatabase extends Database {
	private static final long serialVersionUID = 1L;

	public MySQLDatabase() {
	}

	public MySQLDatabase(String name) {
		super(name);
	}
}

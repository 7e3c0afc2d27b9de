/*
 * Adds no fields and shares DatabaseView's single table, told apart by its discriminator value.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import javax.persistence.Entity;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;

/**
 * A MySQL view.
 */
@Entity
public class MySQLDatabaseView extends DatabaseView {
	private static final long serialVersionUID = 1L;

	public MySQLDatabaseView() {
	}

	public MySQLDatabaseView(String name) {
		super(name);
	}
}

/*
 * Marks a persistent entity and lets generic code read its primary key of type ID.
 */
package com.dalralin.backup.server.om.entity;

/**
 * An entity of the server's database, with its primary key.
 */
public interface BaseEntity<ID> {
	ID getId();
}

/*
 * Maps each order direction to its query keyword: ASCENDING gives ASC.
 */
package com.dalralin.backup.server.om.query;

/**
 * The direction of a query's order.
 */
public enum QueryOrderByType {
	ASCENDING("ASC");

	private final String keyword;

	private QueryOrderByType(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return keyword;
	}
}

/*
 * Names the single way that a query's conditions are joined.
 */
package com.dalralin.backup.server.om.query;

/**
 * How the conditions of several query parameters are joined.
 */
public enum QueryLogicalOperator {
	AND;
}

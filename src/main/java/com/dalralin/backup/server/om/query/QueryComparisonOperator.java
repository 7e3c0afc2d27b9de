/*
 * Renders one comparison of a query, from an alias, a property path and a named parameter, into
 * condition text for a query string.
 */
package com.dalralin.backup.server.om.query;

/**
 * How a query parameter's path is compared with its value.
 */
public enum QueryComparisonOperator {
	EQUAL("="),
	IN("IN"),
	NOT_EQUAL("<>");

	private final String operator;

	private QueryComparisonOperator(String operator) {
		this.operator = operator;
	}

	/**
	 * The condition on the entity alias's path, with the value as the named parameter.
	 */
	public String toCondition(String alias, String path, String paramName) {
		// For example, EQUAL with alias e, path name and parameter n gives "e.name = :n". IN with
		// path id and parameter ids gives "e.id IN (:ids)".
		String value = ":" + paramName;
		if (this == IN) {
			value = "(" + value + ")";
		}
		return alias + "." + path + " " + operator + " " + value;
	}
}

/*
 * Holds one query condition as an immutable set of values: a property path, a parameter name, the
 * bound value and a comparison operator. QueryComparisonOperator.toCondition turns the path, the
 * name and the operator into text, and the value is bound under that same name.
 */
package com.dalralin.backup.server.om.query;

/**
 * One condition of a query: the entity's property path compared with a value, which the query
 * takes as the named parameter paramName.
 */
public class QueryParameter<T> {
	private final String path;

	private final String paramName;

	/**
	 * With IN, the value is bound inside parentheses, so it is expected to hold the set of values
	 * to match.
	 */
	private final T value;

	private final QueryComparisonOperator operator;

	public QueryParameter(String path, String paramName, T value, QueryComparisonOperator operator) {
		this.path = path;
		this.paramName = paramName;
		this.value = value;
		this.operator = operator;
	}

	public String getPath() {
		return path;
	}

	public String getParamName() {
		return paramName;
	}

	public T getValue() {
		return value;
	}

	public QueryComparisonOperator getOperator() {
		return operator;
	}
}

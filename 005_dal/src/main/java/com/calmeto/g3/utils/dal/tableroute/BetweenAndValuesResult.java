/*
 * Result holder for BETWEEN ... AND values of a split column: a flag for whether the SQL has such
 * a clause, and the values in the order added.
 */
package com.calmeto.g3.utils.dal.tableroute;

import java.util.ArrayList;
import java.util.List;

/**
 * sql中拆分字段的between and值
 */
public class BetweenAndValuesResult {
	private boolean sqlIncludeBetweenAndClause;
	/**
	 * Starts empty rather than null, so reads work before any addValue; getValues hands out this
	 * live list, not a copy.
	 */
	private List<Object> values = new ArrayList<Object>();

	public boolean isSqlIncludeBetweenAndClause() {
		return sqlIncludeBetweenAndClause;
	}

	public void setSqlIncludeBetweenAndClause(boolean sqlIncludeBetweenAndClause) {
		this.sqlIncludeBetweenAndClause = sqlIncludeBetweenAndClause;
	}

	public void addValue(Object value) {
		values.add(value);
	}

	public List<Object> getValues() {
		return values;
	}

	public boolean isBetweenAndValuesEmpty() {
		return values.isEmpty();
	}
}

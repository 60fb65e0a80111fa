/*
 * Mutable description of one target column of a statement: column name, prefix, alias, function
 * name, and flags for all columns and distinct. Every field starts null or false until set.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

/**
 * select/insert/update的目标列
 */
public class TargetColumn {
	private String columnName;
	private String columnPrefix;
	private String alias;
	private String function;
	private boolean allColumns;
	private boolean distinct;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnPrefix() {
		return columnPrefix;
	}

	public void setColumnPrefix(String columnPrefix) {
		this.columnPrefix = columnPrefix;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public boolean isAllColumns() {
		return allColumns;
	}

	public void setAllColumns(boolean allColumns) {
		this.allColumns = allColumns;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	/**
	 * 是否count函数列
	 */
	public boolean isCountFunction() {
		// Trims and ignores case, so " COUNT " and "count" both give true. A null function or a
		// name such as "sum" gives false.
		return function != null && "count".equalsIgnoreCase(function.trim());
	}
}

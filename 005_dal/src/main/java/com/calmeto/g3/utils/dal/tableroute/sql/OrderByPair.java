/*
 * Holds one ORDER BY key as column name, table prefix and direction flag; asc stays false until
 * setAsc is called.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

public class OrderByPair {
	private String columnName;
	private String columnPrefix;
	private boolean asc;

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

	public boolean isAsc() {
		return asc;
	}

	public void setAsc(boolean asc) {
		this.asc = asc;
	}

}

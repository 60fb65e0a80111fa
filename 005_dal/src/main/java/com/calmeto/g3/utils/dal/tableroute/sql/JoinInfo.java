/*
 * Describes one joined table: schema, name and alias are held in an embedded TableInfo, next to
 * the ON condition kept as text, the FULL/LEFT/RIGHT/OUTER flags and a list of column-value pairs
 * gathered for it. SqlParserResult stores these keyed by alias.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

import java.util.ArrayList;
import java.util.List;

public class JoinInfo {
	private TableInfo tableInfo = new TableInfo();
	private List<ColumnValuePair> cvPairs;
	private String onExpression;
	/**
	 * The four join flags stay false until their setters are called.
	 */
	private boolean full;
	private boolean left;
	private boolean right;
	private boolean outer;

	public JoinInfo(String schema, String tableName, String tableAlias) {
		tableInfo.setSchema(schema);
		tableInfo.setTableName(tableName);
		tableInfo.setAlias(tableAlias);
		cvPairs = new ArrayList<ColumnValuePair>();
	}

	public String getSchema() {
		return tableInfo.getSchema();
	}

	public String getWholeTableName() {
		// Both parts are upper-cased, so schema db and table Orders give DB.ORDERS; a null schema
		// or table name throws NullPointerException.
		return new StringBuilder(getSchema().toUpperCase()).append(".").append(getTableName().toUpperCase()).toString();
	}

	public void addColumnValuePair(ColumnValuePair pair) {
		cvPairs.add(pair);
	}

	public String getOnExpression() {
		return onExpression;
	}

	public void setOnExpression(String onExpression) {
		this.onExpression = onExpression;
	}

	public boolean isFull() {
		return full;
	}

	public void setFull(boolean full) {
		this.full = full;
	}

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}

	public boolean isRight() {
		return right;
	}

	public void setRight(boolean right) {
		this.right = right;
	}

	public boolean isOuter() {
		return outer;
	}

	public void setOuter(boolean outer) {
		this.outer = outer;
	}

	public String getTableName() {
		return tableInfo.getTableName();
	}

	public String getTableAlias() {
		return tableInfo.getAlias();
	}
}

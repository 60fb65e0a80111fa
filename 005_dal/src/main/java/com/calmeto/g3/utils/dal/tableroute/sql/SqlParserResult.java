/*
 * Collects what a parser extracts from one statement: the main table, column-value pairs from the
 * WHERE or VALUES clause, separate pairs for the FROM clause, target columns, ORDER BY pairs and
 * joins keyed by alias. Parsers fill it through the add methods, and the getters read values back
 * by column name or position.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SqlParserResult {
	/**
	 * Must be set before getTableName, getSchema, getAlias or getWholeTableName, which otherwise
	 * throw NullPointerException.
	 */
	private TableInfo table;
	private List<ColumnValuePair> pairs = new ArrayList<ColumnValuePair>();
	private List<ColumnValuePair> fromClausePairs = new ArrayList<ColumnValuePair>();
	private List<OrderByPair> obPair;
	private List<TargetColumn> targetColumns;
	private Map<String, JoinInfo> joins;

	public SqlParserResult() {
		targetColumns = new ArrayList<TargetColumn>();
		obPair = new ArrayList<OrderByPair>();
		joins = new HashMap<String, JoinInfo>();
	}

	public void setTable(TableInfo table) {
		this.table = table;
	}

	public String getTableName() {
		return table.getTableName();
	}

	public String getSchema() {
		return table.getSchema();
	}

	public String getAlias() {
		return table.getAlias();
	}

	public String getWholeTableName() {
		// String.valueOf turns a null schema into the text null, so table orders with no schema
		// gives null.orders; case is kept as stored.
		return new StringBuilder(String.valueOf(getSchema())).append(".").append(getTableName()).toString();
	}

	public void addFromClauseColumnValuePair(ColumnValuePair pair) {
		this.fromClausePairs.add(pair);
	}

	public void addColumnValuePair(ColumnValuePair pair) {
		this.pairs.add(pair);
	}

	public void addOrderByPair(OrderByPair pair) {
		obPair.add(pair);
	}

	public boolean isJoin() {
		if (joins.keySet().size() > 0) {
			return true;
		}
		return false;
	}
	/*通过表的别名可以唯一的标识*/
	public void addJoin(JoinInfo join) {
		// A second join with the same alias replaces the first in the map.
		joins.put(join.getTableAlias(), join);
	}
	public JoinInfo getJoin(String tableAlias){
		return joins.get(tableAlias);
	}
	public Iterator<JoinInfo> getJoinIterator () {
		return joins.values().iterator() ;
	}
	/**
	 * Counts the pairs flagged as placeholders, e.g. three pairs of which two are placeholders
	 * give 2.
	 */
	public int getPlaceholderCurrentIndex() {
		int index = 0;
		for (int i = 0; i < pairs.size(); i++) {
			ColumnValuePair pair = pairs.get(i);
			if (pair.isPlaceHolder()) {
				index++;
			}
		}
		return index;
	}

	public int getColumnIndex(String columnName) {
		int result = -1;
		for (int index = 0; index < pairs.size(); index++) {
			ColumnValuePair pair = pairs.get(index);
			// Names compare trimmed and case-insensitively and the first match wins, so " ID "
			// finds id; a pair with a null name throws NullPointerException.
			if (pair.getColumnName().trim().toUpperCase().equals(columnName.trim().toUpperCase())) {
				result = index;
				break;
			}
		}
		return result;
	}

	public Object getColumnValue(String columnName) {
		int index = getColumnIndex(columnName);
		// An unknown column gives null, the same result as a column whose value is null.
		if (index < 0) {
			return null;
		}
		ColumnValuePair pair = pairs.get(index);
		return pair.getColumnValue();
	}

	public Object getColumnValue(int columnIndex) {
		// An out-of-range index throws IndexOutOfBoundsException; the null check only covers a
		// null element stored in the list.
		ColumnValuePair pair = pairs.get(columnIndex);
		if (pair != null) {
			return pair.getColumnValue();
		}
		return null;
	}

	public List<ColumnValuePair> getPairs() {
		return pairs;
	}

	public void addTargetColumn(TargetColumn column) {
		targetColumns.add(column);
	}

	public TargetColumn getTargetColumn(int index) {
		return targetColumns.get(index);
	}

	public List<TargetColumn> getTargetColumns() {
		return targetColumns;
	}

	public boolean isOrderBy() {
		if (obPair.size() > 0) {
			return true;
		}
		return false;
	}

	public List<OrderByPair> getObPair() {
		return obPair;
	}

}

/*
 * Carries the main FROM table and the join list of a parsed statement, filled in by the parsers'
 * parseTable methods.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

import java.util.List;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.Join;

public class ParsedTable {
	private Table table;
	private List<Join> joins;
	public boolean isJoin(){
		// A null list and an empty list both count as no join.
		if(joins != null && joins.size() > 0){
			return true;
		}
		return false;
	}
	public List<Join> getJoins() {
		return joins;
	}
	public void setJoins(List<Join> joins) {
		this.joins = joins;
	}
	
	
	public Table getTable() {
		return table;
	}
	public void setTable(Table table) {
		this.table = table;
	}
	
}

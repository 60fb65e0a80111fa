/*
 * Mutable holder for one split target: the data source to run on, the table suffix, a join flag
 * and the tables involved. Every field starts null or false until set.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.tableroute.sql.TableInfo;

import java.util.List;

import javax.sql.DataSource;

/**
 * 分表参数: 目标数据源, 表后缀以及join时的表
 */
public class SplitParam {
	private DataSource dataSource;
	private String suffix;
	private boolean join;
	private List<TableInfo> tables;

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public boolean hasSuffix() {
		// null, empty and whitespace-only suffixes all count as absent; for example " " gives
		// false and "_1" gives true.
		return suffix != null && suffix.trim().length() > 0;
	}

	public boolean isJoin() {
		return join;
	}

	public void setJoin(boolean join) {
		this.join = join;
	}

	public List<TableInfo> getTables() {
		return tables;
	}

	public void setTables(List<TableInfo> tables) {
		this.tables = tables;
	}
}

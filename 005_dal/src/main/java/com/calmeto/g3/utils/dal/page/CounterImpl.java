/*
 * Collects a row count for each table, keyed by TableInfo, and a running total across tables under
 * a query name. Counts are added one table at a time, and the totals are read back through the
 * Counter interface.
 */
package com.calmeto.g3.utils.dal.page;

import com.calmeto.g3.utils.dal.tableroute.sql.TableInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 全部范围数量实现
 * 
 */
public class CounterImpl implements Counter, Serializable {

	private Map<TableInfo, Integer> tableCountMap;

	private Integer totalCount = new Integer(0);

	private String name;

	public CounterImpl(String name) {
		this.name = name;
		tableCountMap = new HashMap<TableInfo, Integer>();
	}

	/**
	 * 增加单表范围内的数量统计
	 * 
	 * @param tableInfo
	 * @param count
	 */
	public synchronized void addTableInfoCount(TableInfo tableInfo, Integer count) {
		// A null count is stored as null but adds zero to the total. Adding the same TableInfo
		// twice replaces its entry but adds to the total both times: 5 then 7 leaves 7 in the map
		// and 12 as the total.
		tableCountMap.put(tableInfo, count);
		if (count == null) {
			count = 0;
		}
		totalCount += count;
	}

	@Override
	public Integer getTableCount(String schema, String oneTableName) {
		// The lookup builds a fresh key, so it only finds an entry if TableInfo equality compares
		// schema and table name.
		TableInfo tableInfo = new TableInfo();
		tableInfo.setSchema(schema);
		tableInfo.setTableName(oneTableName);
		Integer count = tableCountMap.get(tableInfo);

		// A table with no entry, or one stored as null, reports Integer.MIN_VALUE rather than
		// null.
		if (count == null) {
			count = Integer.MIN_VALUE;
		}
		return count;
	}

	@Override
	public Integer getTotalCount() {
		return totalCount;
	}

	@Override
	public String getName() {
		return name;
	}

}

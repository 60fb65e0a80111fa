/*
 * Reference to a table by schema, name and alias. equals and hashCode use only schema and table
 * name, compared null-safely and case-sensitively. The same table under two aliases therefore
 * counts as one entry in a HashSet.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

/**
 * 表信息(schema, 表名, 别名); 按schema和表名判等
 */
public class TableInfo {
	private String schema;
	private String tableName;
	private String alias;

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TableInfo)) {
			return false;
		}
		TableInfo other = (TableInfo) obj;
		return (schema == null ? other.schema == null : schema.equals(other.schema))
				&& (tableName == null ? other.tableName == null : tableName.equals(other.tableName));
	}

	@Override
	public int hashCode() {
		int hash = (schema == null) ? 0 : schema.hashCode();
		// 31 times the schema hash plus the table-name hash, with 0 for a null part, so equal
		// objects always hash alike.
		return hash * 31 + ((tableName == null) ? 0 : tableName.hashCode());
	}
}

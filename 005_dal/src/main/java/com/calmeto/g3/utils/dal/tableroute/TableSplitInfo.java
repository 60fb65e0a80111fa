/*
 * Mutable pair of a table suffix and a data source name; hasSuffix is false for a null, empty or
 * whitespace-only suffix.
 */
package com.calmeto.g3.utils.dal.tableroute;

/**
 * 分表信息: 表后缀和数据源名
 */
public class TableSplitInfo {
	private String suffix;
	private String dsName;

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public boolean hasSuffix() {
		return suffix != null && suffix.trim().length() > 0;
	}
}

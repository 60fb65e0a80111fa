package com.calmeto.g3.utils.dal.page;

import java.io.Serializable;

/**
 * 全部范围数量接口定义
 * 
 */
public interface Counter extends Serializable {
	/**
	 * 获取单个分表表名全部数量
	 * 
	 * @param schema
	 * @param oneTableName
	 * @return
	 */
	public Integer getTableCount(String schema, String oneTableName);

	/**
	 * 获取全部范围数量
	 * 
	 * @return
	 */
	public Integer getTotalCount();

	/**
	 * 获取查询的表名
	 * 
	 * @return
	 */
	public String getName();
}

package com.calmeto.g3.utils.dal.tableroute.filter;

/**
 * sql过滤器
 * 由于sql解析的不准确，需要对某些sql进行定制滤除的处理
 * 
 *
 */
public interface SQLFilter {

	/**
	 * 过滤sql
	 * @param sql
	 * @return
	 */
	public String filter(String sql);
	
}

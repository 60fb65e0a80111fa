/*
 * Selects the locator DataSourceLocators builds: a JNDI lookup or a reflectively created pool.
 */
package com.calmeto.g3.utils.dal.datasource;

/**
 * 数据源获取类型
 * 
 *
 */
public enum DataSourceLocatorType{

	JNDI, DEFAULT;
}

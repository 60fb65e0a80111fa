/*
 * Contract for turning a DataSourceConfig into a ready DataSource; DataSourceLocators creates the
 * implementations.
 */
package com.calmeto.g3.utils.dal.datasource;

import com.calmeto.g3.utils.dal.tableroute.DataSourceConfig;

import javax.sql.DataSource;

/**
 * 数据源获取
 * 
 */
public interface DataSourceLocator{

	public DataSource getDataSource(DataSourceConfig dsConfig);
	
}

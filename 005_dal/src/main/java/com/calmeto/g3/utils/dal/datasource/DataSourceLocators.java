/*
 * Maps a locator type to a new locator instance on each call, with no caching.
 */
package com.calmeto.g3.utils.dal.datasource;

/**
 * 创建不同的数据源获取对象
 */
public class DataSourceLocators{

	public static DataSourceLocator newDataSourceLocator(DataSourceLocatorType type){
		if(DataSourceLocatorType.JNDI.equals(type)){
			return new JndiDataSourceLocator();
		}else if(DataSourceLocatorType.DEFAULT.equals(type)){
			return new DefaultDataSourceLocator();
		}
		// A null type or any unlisted type yields null instead of an exception.
		return null;
	}	
	
}

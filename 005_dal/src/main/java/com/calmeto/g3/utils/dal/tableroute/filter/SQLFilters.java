/*
 * Picks a SQL filter from the configured database type: a DB2SQLFilter for "db2", ignoring case
 * and surrounding spaces, and null for any other type, which callers must handle.
 */
package com.calmeto.g3.utils.dal.tableroute.filter;

import com.calmeto.g3.utils.dal.config.DALConfiguration;

/**
 * sqlFilters工厂类
 * 
 *
 */
public class SQLFilters {

	public static SQLFilter newSQLFilter(DALConfiguration config){
		SQLFilter sqlfilter=null;
		String dbType=config.getDataBaseType();
		if("db2".toLowerCase().equals(dbType.trim().toLowerCase()))
			sqlfilter=new DB2SQLFilter();
		return sqlfilter;
	}
}

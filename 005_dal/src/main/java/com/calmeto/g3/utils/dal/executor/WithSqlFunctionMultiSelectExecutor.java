/*
 * Contract that takes the results of a multi-table select together with SQL function info and
 * returns a result list.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.sql.function.SqlFunctionInfo;

import java.util.List;

public interface WithSqlFunctionMultiSelectExecutor {
	
	public List<Object> executeWithSqlFunc(DALConfiguration config, DefaultStatementMapper ms,
			SqlFunctionInfo sqlFunctionInfo, List<Object> results);
	
	
}

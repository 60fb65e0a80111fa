/*
 * Factory returning a new DefaultWithSqlFunctionMultiSelectExecutor on each call.
 */
package com.calmeto.g3.utils.dal.executor;

public class WithSqlFunctionMultiSelectExecutors {
	
	public static WithSqlFunctionMultiSelectExecutor newExecutor(){
		return new DefaultWithSqlFunctionMultiSelectExecutor();
	}
}

package com.calmeto.g3.utils.dal.tableroute.sql.function;

import java.util.List;

/**
 * SQL函数接口。
 *
 */
public interface SqlFunction {
	/**
	 * 执行函数
	 * @param valueList
	 * @return Object
	 */
	public Object doFunc(List<Object> valueList);
}

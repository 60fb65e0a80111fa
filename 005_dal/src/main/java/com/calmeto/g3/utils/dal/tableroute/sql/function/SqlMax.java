/*
 * Implements SqlFunction for MAX by throwing a RuntimeException on every call.
 */
package com.calmeto.g3.utils.dal.tableroute.sql.function;

import java.util.List;

/**
 * MAX函数的计算实现类，目前不支持
 *
 */
public class SqlMax implements SqlFunction {

	/**
	 * @see SqlFunction#doFunc(List)
	 */
	@Override
	public Object doFunc(List<Object> fcValueList) {
		throw new RuntimeException("unsupported function[max]");
	}

}

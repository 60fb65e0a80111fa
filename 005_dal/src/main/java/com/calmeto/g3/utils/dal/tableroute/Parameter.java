/*
 * Name/value pair fixed in the constructor; nothing checks either part for null. DALSessionTest,
 * for example, passes CTIME with a date to a criterion.
 */
package com.calmeto.g3.utils.dal.tableroute;

/**
 * 规则运算的参数: 参数名(拆分字段)和值
 */
public class Parameter {
	private String paramName;
	private Object paramValue;

	public Parameter(String paramName, Object paramValue) {
		this.paramName = paramName;
		this.paramValue = paramValue;
	}

	public String getParamName() {
		return paramName;
	}

	public Object getParamValue() {
		return paramValue;
	}
}

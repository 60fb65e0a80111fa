/*
 * Plain holder for one function column of a query's select list: the function name, its argument
 * column, the mapped property, and the alias.
 */
package com.calmeto.g3.utils.dal.tableroute.sql.function;

public class FuncParameter {
	/** 函数名 */
	private String funcName;

	/** 函数参数 */
	private String funcParameter;
	
	/** 函数参数对应的POJO属性名 */
	private String funcProperty;
	
	/** 取别名的列名 */
	private String funcColumn;

	/**
	 * 获得实际函数取别名的列名
	 */
	public String getRealFuncColumnName(){
		
		// An alias, when set, is the name to use. Otherwise the property name stands in, so a SUM
		// with alias "total" yields "total".
		if ( funcColumn != null ){
			return funcColumn;
		}

		return funcProperty;
	}

	public String getFuncName() {
		return funcName;
	}

	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}

	public String getFuncParameter() {
		return funcParameter;
	}

	public void setFuncParameter(String funcParameter) {
		this.funcParameter = funcParameter;
	}

	public String getFuncProperty() {
		return funcProperty;
	}

	public void setFuncProperty(String funcProperty) {
		this.funcProperty = funcProperty;
	}

	public String getFuncColumn() {
		return funcColumn;
	}

	public void setFuncColumn(String funcColumn) {
		this.funcColumn = funcColumn;
	}

	
}

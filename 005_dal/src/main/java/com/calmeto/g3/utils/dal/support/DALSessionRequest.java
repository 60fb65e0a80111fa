/*
 * A fluent request describing one session call: a method name, matching lists of parameter types
 * and values, a statement type string, a select mode, and extension data nested by group and key.
 * Calls chain from obj(). The SQL must be the first argument added, because getSql reads index 0.
 * Recorded types are the runtime classes of the values, and getParamValue and
 * getParamValuesExclude match them exactly, not by subtype.
 */
package com.calmeto.g3.utils.dal.support;

import com.calmeto.g3.utils.dal.SelectMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session执行SQL的请求类
 * 
 */
public class DALSessionRequest {
	/** 执行方法名 */
	private String methodName;
	/** 参数类型列表 */
	private List<Class> parameterTypes = new ArrayList<Class>();
	/** 参数值列表 */
	private List<Object> parameterValues = new ArrayList<Object>();
	/** session方法类型 */
	private String type;
	/** 获取模式 */
	private SelectMode selectMode;
	
	/** 扩展参数 <扩展名,扩展参数值> */
	private Map<String, Map<String, Object>> extDatas = new HashMap<String, Map<String, Object>>();

	/**
	 * The private constructor forces creation through obj().
	 */
	private DALSessionRequest() {
	}

	/**
	 * 创建session请求对象
	 * 
	 * @return
	 */
	public static DALSessionRequest obj() {
		return new DALSessionRequest();
	}

	/**
	 * 设置方法名
	 * 
	 * @param methodName
	 * @return
	 */
	public DALSessionRequest method(String methodName) {
		this.methodName = methodName;
		return this;
	}

	/**
	 * 执行SQL
	 * 
	 * @param sql
	 * @return
	 */
	public DALSessionRequest sql(String sql) {
		// The SQL is recorded as a String-typed parameter. Call this before param(), since getSql
		// casts index 0 to String.
		parameterTypes.add(sql.getClass());
		parameterValues.add(sql);
		return this;
	}
	
	/**
	 * 获取模式
	 * @param mode
	 * @return
	 */
	public DALSessionRequest selectMode(SelectMode mode) {
		this.selectMode = mode;
		return this;
	}

	/**
	 * 设置参数
	 * 
	 * @param paramValue
	 * @return
	 */
	public DALSessionRequest param(Object paramValue) {
		// The recorded type is the value's runtime class, so a null value throws
		// NullPointerException and a subclass instance is recorded under the subclass.
		parameterTypes.add(paramValue.getClass());
		parameterValues.add(paramValue);
		return this;
	}

	/**
	 * session请求类型
	 * 
	 * @param type
	 * @return
	 */
	public DALSessionRequest type(String type) {
		this.type = type;
		return this;
	}

	/**
	 * 获取sql
	 * 
	 * @return
	 */
	public String getSql() {
		return (String) parameterValues.get(0);
	}

	/**
	 * 获取参数
	 * 
	 * @param type
	 * @return
	 */
	public Object getParamValue(Class type) {
		// Returns the first value whose recorded class equals type exactly, or null if none does.
		// After sql() and an Integer param, getParamValue(String.class) returns the SQL.
		for (int i = 0; i < parameterTypes.size(); i++) {
			Class c = parameterTypes.get(i);
			if (c.equals(type)) {
				return parameterValues.get(i);
			}
		}
		return null;
	}

	/**
	 * 获取排除指定类型后的参数
	 * 
	 * @param classes
	 * @return
	 */
	public List<Object> getParamValuesExclude(List<Class> classes) {
		List<Object> newParamValues = new ArrayList<Object>();

		for (Object v : parameterValues) {
			// A null value in the list, possible only via setParameterValues, throws
			// NullPointerException here.
			if (!classes.contains(v.getClass())) {
				newParamValues.add(v);
			}
		}
		return newParamValues;
	}

	/**
	 * 清空参数列表
	 */
	public void clearParamValues() {
		parameterTypes.clear();
		parameterValues.clear();
	}

	/**
	 * 添加扩展
	 * 
	 * @param type
	 * @param key
	 * @param value
	 */
	public void addExtData(String type, String key, Object value) {
		// Creates a group's inner map on first use. Later calls with the same group and key
		// overwrite the value.
		if (!extDatas.containsKey(type)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(key, value);
			extDatas.put(type, map);
		} else {
			Map<String, Object> map = extDatas.get(type);
			map.put(key, value);
		}
	}

	/**
	 * 获取扩展
	 * 
	 * @param type
	 * @param key
	 * @return
	 */
	public Object getExtData(String type, String key) {
		Map<String, Object> map = extDatas.get(type);

		if (map != null) {
			return map.get(key);
		}

		return null;
	}

	/**
	 * 获取请求类型
	 * 
	 * @return
	 */
	public String getType() {
		return type;
	}

	/**
	 * 获取参数类型数组
	 * 
	 * @return
	 */
	public Class[] paramTypes() {
		return parameterTypes.toArray(new Class[0]);
	}

	/**
	 * 获取参数值数组
	 * 
	 * @return
	 */
	public Object[] paramValues() {
		return parameterValues.toArray(new Object[0]);
	}

	/**
	 * 是否命令型SQL
	 * 
	 * @return
	 */
	public boolean isImperativeStatement() {
		// type must be set first, since a null type throws NullPointerException on trim. " Update
		// " counts as an update.
		if (DALConstants.INSERT_STATEMENT.equalsIgnoreCase(type.trim())
				|| DALConstants.UPDATE_STATEMENT.equalsIgnoreCase(type.trim())
				|| DALConstants.DELETE_STATEMENT.equalsIgnoreCase(type.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * 是否INSERT SQL
	 * 
	 * @return
	 */
	public boolean isInsertStatement() {
		return DALConstants.INSERT_STATEMENT.equalsIgnoreCase(type.trim());
	}

	/**
	 * 是否分页查询
	 * 
	 * @return
	 */
	public boolean isPaging() {
		return DALConstants.PAGING.equalsIgnoreCase(type.trim());
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * These getters return the live lists, so caller changes show up in paramTypes() and
	 * paramValues(). Replacements must keep both lists the same length and order.
	 */
	public List<Class> getParameterTypes() {
		return parameterTypes;
	}

	public void setParameterTypes(List<Class> parameterTypes) {
		this.parameterTypes = parameterTypes;
	}

	public List<Object> getParameterValues() {
		return parameterValues;
	}

	public void setParameterValues(List<Object> parameterValues) {
		this.parameterValues = parameterValues;
	}

	public SelectMode getSelectMode() {
		return selectMode;
	}
}

/*
 * Parsed settings of one action. Name, class, ref and method are fixed by the constructor; the
 * singleton flag and interceptor names are set afterwards. Results are kept by name in insertion
 * order, and properties in a list. Both collections are created on first add, so their getters
 * return null before any entry exists.
 */
package com.calmeto.g3.utils.web.emvc.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <emvc:action>的配置：名称、class或ref、执行方法、结果、拦截器和属性
 */
public class ActionConfig {
	private String name;

	private String className;

	private String ref;

	private String method;

	/**
	 * 与拦截器相同，缺省为true；只有配置了singleton属性时才改变
	 */
	private boolean singleton = true;

	/**
	 * Null until setInterceptors is called; the array is stored as given.
	 */
	private String[] interceptors;

	private Map<String, ResultConfig> results;

	private List<PropertyConfig> properties;

	public ActionConfig(String _name, String _className, String _ref, String _method) {
		this.name = _name;
		this.className = _className;
		this.ref = _ref;
		this.method = _method;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public String getRef() {
		return ref;
	}

	public String getMethod() {
		return method;
	}

	public boolean isSingleton() {
		return singleton;
	}

	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	public String[] getInterceptors() {
		return interceptors;
	}

	public void setInterceptors(String[] interceptors) {
		this.interceptors = interceptors;
	}

	public void addResult(String name, ResultConfig result) {
		if (results == null) {
			results = new LinkedHashMap<String, ResultConfig>();
		}
		// Re-adding an existing result name replaces its ResultConfig but keeps that name's
		// original position.
		results.put(name, result);
	}

	public Map<String, ResultConfig> getResults() {
		return results;
	}

	public void addProperty(PropertyConfig property) {
		if (properties == null) {
			properties = new ArrayList<PropertyConfig>();
		}
		// Properties keep their insertion order, and duplicate names are not merged.
		properties.add(property);
	}

	public List<PropertyConfig> getProperties() {
		return properties;
	}
}

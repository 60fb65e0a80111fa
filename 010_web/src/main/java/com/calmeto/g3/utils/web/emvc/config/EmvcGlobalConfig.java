/*
 * Plain bean that holds the global emvc configuration. EmvcGlobalConfigDefinitionParser does not
 * build it directly: it puts the parsed lists and maps on a RootBeanDefinition, and Spring later
 * passes them in through these setters. Every getter returns the stored reference itself, so
 * changes a caller makes to a returned list or map are seen by later callers.
 */
package com.calmeto.g3.utils.web.emvc.config;

import java.util.List;
import java.util.Map;

public class EmvcGlobalConfig {

	/**
	 * Interceptor configs in the order their elements appear under the global element.
	 */
	private List<InterceptorConfig> interceptors;

	private List<InterceptorStackConfig> interceptorStacks;

	/**
	 * Keyed by each helper's name; when two helpers share a name, the later element replaces the
	 * earlier one.
	 */
	private Map<String, ViewHelperConfig> viewHelpers;

	/**
	 * Keyed by each result element's name attribute; a later result with the same name replaces an
	 * earlier one.
	 */
	private Map<String, ResultConfig> globalResults;
	
	private List<PropertyConfig> properties;
	
	private List<EmvcPackageConfig> packageConfigs;
	
	// 增加默认添加的拦截器配置
	private String[] defaultInterceptors;

	public List<InterceptorConfig> getInterceptors() {
		return interceptors;
	}

	public void setInterceptors(List<InterceptorConfig> interceptors) {
		this.interceptors = interceptors;
	}

	public List<InterceptorStackConfig> getInterceptorStacks() {
		return interceptorStacks;
	}

	public void setInterceptorStacks(
			List<InterceptorStackConfig> interceptorStacks) {
		this.interceptorStacks = interceptorStacks;
	}

	public Map<String, ViewHelperConfig> getViewHelpers() {
		return viewHelpers;
	}

	public void setViewHelpers(Map<String, ViewHelperConfig> viewHelpers) {
		this.viewHelpers = viewHelpers;
	}

	public Map<String, ResultConfig> getGlobalResults() {
		return globalResults;
	}

	public void setGlobalResults(Map<String, ResultConfig> globalResults) {
		this.globalResults = globalResults;
	}

	public List<PropertyConfig> getProperties() {
		return properties;
	}

	public void setProperties(List<PropertyConfig> properties) {
		this.properties = properties;
	}

	public List<EmvcPackageConfig> getPackageConfigs() {
		return packageConfigs;
	}

	public void setPackageConfigs(List<EmvcPackageConfig> packageConfigs) {
		this.packageConfigs = packageConfigs;
	}

	/**
	 * Null when the global element had no defaultInterceptors child, because the parser only sets
	 * this property when one was found; callers must handle null.
	 */
	public String[] getDefaultInterceptors() {
		return defaultInterceptors;
	}

	public void setDefaultInterceptors(String[] defaultInterceptors) {
		this.defaultInterceptors = defaultInterceptors;
	}
	
	
}

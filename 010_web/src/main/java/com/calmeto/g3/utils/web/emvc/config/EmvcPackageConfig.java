/*
 * Plain holder of a package name, its list of action configs and its default interceptor names.
 * All three start null and change only through setters, which store the given list and array
 * references without copying them.
 */
package com.calmeto.g3.utils.web.emvc.config;

import java.util.List;

/**
 * Bean built by EmvcPackageConfigDefinitionParser from one <emvc:package> element; its properties
 * are set by name.
 */
public class EmvcPackageConfig {
	private String packageName;

	private List<ActionConfig> actions;

	private String[] defaultInterceptors;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public List<ActionConfig> getActions() {
		return actions;
	}

	public void setActions(List<ActionConfig> actions) {
		this.actions = actions;
	}

	public String[] getDefaultInterceptors() {
		return defaultInterceptors;
	}

	public void setDefaultInterceptors(String[] defaultInterceptors) {
		this.defaultInterceptors = defaultInterceptors;
	}
}

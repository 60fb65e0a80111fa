/*
 * Immutable name, class name and ref, set only by the constructor. Either className or ref may be
 * null; nothing here checks that one of them is given.
 */
package com.calmeto.g3.utils.web.emvc.config;

/**
 * <emvc:viewHelper>：放入视图上下文的对象，按name存放，由class创建或取ref的bean
 */
public class ViewHelperConfig {
	private String name;

	private String className;

	private String ref;

	public ViewHelperConfig(String _name, String _className, String _ref) {
		this.name = _name;
		this.className = _className;
		this.ref = _ref;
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
}

/*
 * Mutable holder for one method parameter's name, declared type and element type. Every field
 * starts null, and componentType stays null unless a caller sets it.
 */
package com.calmeto.g3.utils.web.emvc.invoker;

/**
 * 方法参数的缓存信息：参数名、类型，数组或集合参数的元素类型
 */
public class ArgumentCache {
	private String name;
	private Class type;
	private Class componentType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Class getType() {
		return type;
	}

	public void setType(Class type) {
		this.type = type;
	}

	public Class getComponentType() {
		return componentType;
	}

	public void setComponentType(Class componentType) {
		this.componentType = componentType;
	}
}

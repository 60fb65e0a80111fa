/*
 * Holds a name plus a value and a ref, all starting null. Nothing here requires exactly one of
 * value or ref to be set; readers must check which one is present.
 */
package com.calmeto.g3.utils.web.emvc.config;

/**
 * <emvc:property>：name加value或ref
 */
public class PropertyConfig {
	private String name;

	private String value;

	private String ref;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}
}

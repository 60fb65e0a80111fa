/*
 * One result's name, view type and value, fixed by the constructor, plus an ordered list of
 * properties. The list is created on the first addProperty, so getProperties returns null before
 * that and keeps duplicates after.
 */
package com.calmeto.g3.utils.web.emvc.config;

import java.util.ArrayList;
import java.util.List;

/**
 * <emvc:result>：结果名、视图类型（dispatcher、redirect、json、stream、none）和配置值
 */
public class ResultConfig {
	private String name;

	private String type;

	private String value;

	private List<PropertyConfig> properties;

	public ResultConfig(String _name, String _type, String _value) {
		this.name = _name;
		this.type = _type;
		this.value = _value;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void addProperty(PropertyConfig property) {
		if (properties == null) {
			properties = new ArrayList<PropertyConfig>();
		}
		properties.add(property);
	}

	public List<PropertyConfig> getProperties() {
		return properties;
	}
}

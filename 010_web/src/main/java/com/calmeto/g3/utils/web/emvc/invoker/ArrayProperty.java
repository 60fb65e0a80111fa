/*
 * Immutable name and index pair. getPath rebuilds the bracket form, for example ("items", 0) gives
 * "items[0]"; the index is not range-checked.
 */
package com.calmeto.g3.utils.web.emvc.invoker;

/**
 * 数组属性，例如"users[2]"：名称users，下标2
 */
public class ArrayProperty {
	private String name;
	private int index;

	public ArrayProperty(String _name, int _index) {
		this.name = _name;
		this.index = _index;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * 属性路径中的写法，例如"users[2]"
	 */
	public String getPath() {
		return name + "[" + index + "]";
	}
}

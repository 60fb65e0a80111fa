/*
 * Mutable bean for one item of a list-style UI tag, passed to a template: id, value, displayed
 * content, and selected and last flags. Both flags start false, and nothing here sets last, so the
 * code building the list must mark its final element.
 */
package com.calmeto.g3.utils.web.tag.ui;

/**
 * 列表类UI标签（select、radiolist、checkboxlist）的一项，交给模板渲染
 */
public class UIListElement {
	private String id;
	private String value;
	private String content;
	private boolean selected;
	private boolean last;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}
}

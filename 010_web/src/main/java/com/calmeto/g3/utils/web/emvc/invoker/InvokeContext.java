/*
 * Tracks which argument, property path and value are being bound, collects binding errors, and
 * keeps array setters keyed by array path. Callers set the current argument with
 * setCurrentArgument, extend the path with addToPath, and add errors or setters while that state
 * stands. Every error and setter therefore refers to whatever argument and path were current at
 * the time it was added.
 */
package com.calmeto.g3.utils.web.emvc.invoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvokeContext {
	private String currentArgumentName;
	private String currentPath;
	private Object currentValue;
	private List<ArgumentError> errors;
	private Map<String, ArraySetter> arraySetters;

	public void addArraySetter(ArraySetter arraySetter) {
		if (arraySetters == null) {
			arraySetters = new HashMap<String, ArraySetter>();
		}

		arraySetters.put(getArrayPath(), arraySetter);
	}

	/**
	 * Strips one trailing index so that all elements of an array share one setter: "items[3]"
	 * gives "items", while "a[1].b" does not end with "]" and is returned unchanged.
	 */
	private String getArrayPath() {
		if (null != currentPath && currentPath.endsWith("]")) {
			int index = currentPath.lastIndexOf("[");
			return currentPath.substring(0, index);
		}

		return currentPath;
	}

	public ArraySetter getArraySetter() {
		if (null != arraySetters) {
			return arraySetters.get(getArrayPath());
		}

		return null;
	}

	public void addError(ArgumentErrorType type, String msg) {
		addError(type, msg, currentArgumentName, currentValue);
	}

	public void addError(ArgumentErrorType type, String msg, String paraName, Object paramValue) {
		// NOPROPERTY errors are dropped, so getErrors stays null if only those occur.
		if (ArgumentErrorType.NOPROPERTY.equals(type)) {
			return;
		}

		if (errors == null) {
			errors = new ArrayList<ArgumentError>();
		}

		errors.add(new ArgumentError(type, msg, paraName, paramValue));
	}

	public void setCurrentArgument(String argName, String path, Object value) {
		this.currentArgumentName = argName;
		this.currentPath = path;
		this.currentValue = value;
	}

	public void addToPath(String propertyName) {
		if (null == currentPath || currentPath.length() == 0) {
			currentPath = propertyName;
		} else {
			currentPath = currentPath + "." + propertyName;
		}
	}

	public String getCurrentPath() {
		return currentPath;
	}

	public Map<String, ArraySetter> getArraySetters() {
		return arraySetters;
	}

	public List<ArgumentError> getErrors() {
		return errors;
	}

	public String getCurrentArgumentName() {
		return currentArgumentName;
	}

	public Object getCurrentValue() {
		return currentValue;
	}

}

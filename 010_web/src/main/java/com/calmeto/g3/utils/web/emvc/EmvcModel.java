/*
 * Collects an action's output for the view: page objects, action and field errors, messages,
 * redirect parameters, and a JSON object or stream with its content settings. Each collection is
 * created on its first add, so its getter returns null until then and callers must check for null.
 * getFieldError is the one lookup that handles the empty case itself.
 */
package com.calmeto.g3.utils.web.emvc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * action的数据模型：页面对象、错误和消息、重定向参数、json对象和输出流。集合在第一次添加时创建
 */
public class EmvcModel {
	private String encoding;
	/**
	 * LinkedHashMap keeps insertion order for the view; adding the same key again replaces the
	 * value.
	 */
	private Map<String, Object> modelObjects;
	private List<String> actionErrors;
	private List<String> actionMessages;
	private Map<String, String> fieldErrors;
	private Map<String, Object> redirectParams;
	private Object jsonObject;
	private InputStream inputStream;
	private String path;
	private String contentType;
	private String contentDisposition;
	/**
	 * Boolean rather than boolean, so null can mean "not set", which is distinct from false.
	 */
	private Boolean allowCaching;

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void addModelObject(String key, Object value) {
		if (modelObjects == null) {
			modelObjects = new LinkedHashMap<String, Object>();
		}
		modelObjects.put(key, value);
	}

	public Map<String, Object> getModelObjects() {
		return modelObjects;
	}

	public void addActionError(String msg) {
		if (actionErrors == null) {
			// Messages are kept in order, and duplicates are kept.
			actionErrors = new ArrayList<String>();
		}
		actionErrors.add(msg);
	}

	public List<String> getActionErrors() {
		return actionErrors;
	}

	public void addActionMessages(String msg) {
		if (actionMessages == null) {
			actionMessages = new ArrayList<String>();
		}
		actionMessages.add(msg);
	}

	public List<String> getActionMessages() {
		return actionMessages;
	}

	/**
	 * Holds one message per field, so a second error for the same field replaces the first.
	 */
	public void addFiledError(String fieldName, String msg) {
		if (fieldErrors == null) {
			fieldErrors = new LinkedHashMap<String, String>();
		}
		fieldErrors.put(fieldName, msg);
	}

	public String getFieldError(String name) {
		// Returns null for a model that has no field errors yet, whereas getFieldErrors would
		// return a null map.
		if (fieldErrors == null) {
			return null;
		}
		return fieldErrors.get(name);
	}

	public Map<String, String> getFieldErrors() {
		return fieldErrors;
	}

	public void addRedirectParam(String name, Object value) {
		if (redirectParams == null) {
			redirectParams = new LinkedHashMap<String, Object>();
		}
		// Kept in insertion order; a repeated name overwrites the earlier value.
		redirectParams.put(name, value);
	}

	public Map<String, Object> getRedirectParams() {
		return redirectParams;
	}

	public Object getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(Object jsonObject) {
		this.jsonObject = jsonObject;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * The stream is only held here; nothing in this class reads or closes it.
	 */
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/**
	 * dispatcher、redirect结果未配置路径时使用
	 */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentDisposition() {
		return contentDisposition;
	}

	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	public Boolean getAllowCaching() {
		return allowCaching;
	}

	public void setAllowCaching(Boolean allowCaching) {
		this.allowCaching = allowCaching;
	}
}

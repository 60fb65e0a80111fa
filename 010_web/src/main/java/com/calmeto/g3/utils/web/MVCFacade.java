/*
 * Bundles the servlet objects of one request with its parameters and uploaded files. Parameters
 * are read from the request's parameter map on first use and cached. A single value is stored as a
 * String and several values as a String[]. Upload files are only held here, set by whatever code
 * parses the request body. Session writes go through the request's session.
 */
package com.calmeto.g3.utils.web;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 一次请求的request、response、servletContext、请求参数和上传文件
 */
public class MVCFacade {
	private HttpServletRequest request;
	private HttpServletResponse response;
	private ServletContext servletContext;
	private RequestParams requestParams;
	private Map uploadFiles;

	public MVCFacade(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public HttpSession getHttpSession() {
		// request.getSession() with no argument creates a session when none exists, so this method
		// and setSessionAttribute may start one.
		return request.getSession();
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * 请求参数，第一次调用时从request中读取
	 */
	public RequestParams getRequestParams() {
		// Built once, then cached; later calls return the same snapshot, even if the request's
		// parameters change.
		if (requestParams == null) {
			requestParams = new RequestParams(request);
		}
		return requestParams;
	}

	public Map getUploadFiles() {
		return uploadFiles;
	}

	/**
	 * uploadFiles stays null until this is called.
	 */
	public void setUploadFiles(Map uploadFiles) {
		this.uploadFiles = uploadFiles;
	}

	public void setSessionAttribute(String name, Object value) {
		getHttpSession().setAttribute(name, value);
	}

	/**
	 * 请求参数：只有一个值的参数为String，多个值的参数为String[]
	 */
	public static class RequestParams {
		/**
		 * LinkedHashMap keeps the order in which the request's parameter map returns its entries.
		 */
		private Map<String, Object> params = new LinkedHashMap<String, Object>();

		public RequestParams(HttpServletRequest request) {
			Map<String, String[]> parameterMap = request.getParameterMap();
			for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
				String[] values = entry.getValue();
				// For example, "?a=1&b=2&b=3" gives a→"1" and b→{"2","3"}; a null or empty array
				// is stored as it is.
				if (values != null && values.length == 1) {
					params.put(entry.getKey(), values[0]);
				} else {
					params.put(entry.getKey(), values);
				}
			}
		}

		public Object getParam(String name) {
			return params.get(name);
		}

		public Map<String, Object> getParams() {
			// Returns the live map, so a caller's edits change what getParam returns.
			return params;
		}
	}
}

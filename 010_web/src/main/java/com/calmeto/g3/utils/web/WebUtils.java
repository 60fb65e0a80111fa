/*
 * Appends query parameters to a URL. Names and values are form-encoded with URLEncoder in the
 * given charset, and array or Collection values become repeated parameters with the same name. A
 * null value yields "name=". For example, buildUrl("/a", {id:[1,2], q:null}, "UTF-8") gives
 * "/a?id=1&id=2&q=".
 */
package com.calmeto.g3.utils.web;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

/**
 * web工具类
 */
public class WebUtils {

	/**
	 * 在url后拼接参数，参数值按encoding编码；数组或集合的值拼成多个同名参数
	 */
	public static String buildUrl(String url, Map<String, Object> params, String encoding) throws UnsupportedEncodingException {
		if (params == null || params.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		// The first separator is '?' unless the URL already has a query; appendParam then returns
		// '&' for every later parameter.
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			Object value = entry.getValue();
			// Arrays are read through java.lang.reflect.Array, so primitive arrays work too. An
			// empty array or collection adds nothing for its key.
			if (value != null && value.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(value); i++) {
					separator = appendParam(sb, separator, entry.getKey(), Array.get(value, i), encoding);
				}
			} else if (value instanceof Collection) {
				for (Object item : (Collection) value) {
					separator = appendParam(sb, separator, entry.getKey(), item, encoding);
				}
			} else {
				separator = appendParam(sb, separator, entry.getKey(), value, encoding);
			}
		}
		return sb.toString();
	}

	private static char appendParam(StringBuilder sb, char separator, String name, Object value, String encoding) throws UnsupportedEncodingException {
		// URLEncoder encodes a space as '+', not "%20".
		sb.append(separator).append(URLEncoder.encode(name, encoding)).append('=');
		if (value != null) {
			sb.append(URLEncoder.encode(value.toString(), encoding));
		}
		return '&';
	}
}

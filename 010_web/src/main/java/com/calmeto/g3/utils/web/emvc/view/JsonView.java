/*
 * Writes the model's JSON object to the response as application/json, adding no-cache headers when
 * caching is disabled.
 */
package com.calmeto.g3.utils.web.emvc.view;

import com.calmeto.g3.utils.common.json.JSONUtils;
import com.calmeto.g3.utils.web.emvc.EmvcModel;
import com.calmeto.g3.utils.web.emvc.EmvcView;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 将返回信息转为json字符串，并返回。
 * 
 *
 */
public class JsonView implements EmvcView {
	/** 默认的ContentType */
	public static final String DEFAULT_CONTENT_TYPE = "application/json";

	/** disable禁用缓存 */
	private boolean disableCaching = true;

	private String configValue;

	@Override
	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}

	@Override
	public void execute(EmvcModel model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 获取当前model返回的JSONObject
		Object jsonObj = model.getJsonObject();
		// With no JSON object, nothing is written and no headers or content type are set.
		if (jsonObj == null) {
			return;
		}
		String output = null;

		// A String is taken as ready-made JSON and written unchanged; anything else is serialised
		// by JSONUtils.
		if (jsonObj instanceof String) {
			// 是json字符串
			output = jsonObj.toString();
		} else {
			output = JSONUtils.toJsonString(jsonObj);
		}

		if (disableCaching) {
			response.addHeader("Pragma", "no-cache");
			response.addHeader("Cache-Control", "no-cache, no-store, max-age=0");
			// An Expires date one millisecond after the epoch is always in the past, so clients
			// treat the response as stale.
			response.addDateHeader("Expires", 1L);
		}

		response.setContentType(DEFAULT_CONTENT_TYPE);
		response.getWriter().write(output);
	}

}

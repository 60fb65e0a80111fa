/*
 * Sets only a text/html content type and writes nothing, leaving the body to whatever code already
 * handled the request.
 */
package com.calmeto.g3.utils.web.emvc.view;

import com.calmeto.g3.utils.web.emvc.EmvcModel;
import com.calmeto.g3.utils.web.emvc.EmvcView;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 内部直接处理请求，不需配置视图.
 *
 */
public class NoneView implements EmvcView {

	public static final String CONTENT_TYPE = "text/html";

	private String configValue;

	@Override
	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}

	@Override
	public void execute(EmvcModel model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// No status or header other than the content type is changed here.
		response.setContentType(CONTENT_TYPE);
	}
}

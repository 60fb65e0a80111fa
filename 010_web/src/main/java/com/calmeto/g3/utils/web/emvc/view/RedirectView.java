/*
 * Sends a 302 redirect to a target URL taken from the configured value or, when that is empty,
 * from the model path, with the model's redirect parameters and encoding applied.
 */
package com.calmeto.g3.utils.web.emvc.view;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.web.WebRuntimeException;
import com.calmeto.g3.utils.web.WebUtils;
import com.calmeto.g3.utils.web.emvc.EmvcModel;
import com.calmeto.g3.utils.web.emvc.EmvcView;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 重定向到一个路径.
 * 
 *
 */
public class RedirectView implements EmvcView {
	public static final int HTTP_STATUS_FOUND = 302;
	public static final String CONTENT_TYPE = "text/html";

	private String configValue;

	@Override
	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}

	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public void execute(EmvcModel model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String targetUrl = configValue;
		if (CheckUtils.isEmpty(targetUrl)) {
			targetUrl = model.getPath();
		}

		if (CheckUtils.isEmpty(targetUrl)) {
			throw new WebRuntimeException("no targeturl defined!");
		}

		// Context-relative paths get the context path prefixed: "/login" in context "/shop"
		// becomes "/shop/login"; targets not starting with "/" pass unchanged.
		if (targetUrl.startsWith("/")) {
			targetUrl = request.getContextPath() + targetUrl;
		}

		String encodedRedirectURL = WebUtils.buildUrl(targetUrl, model.getRedirectParams(), model.getEncoding());

		// The status and Location header are set directly, and no body is written.
		response.setStatus(HTTP_STATUS_FOUND);
		response.setHeader("Location", encodedRedirectURL);
		response.setContentType(CONTENT_TYPE);

	}

}

/*
 * Forwards or includes a request to a servlet path after copying the model's errors, messages and
 * objects into request attributes, so the target page can read them. A path set through
 * setConfigValue wins over the model's path. If neither is set, the call fails before any
 * attribute is written.
 */
package com.calmeto.g3.utils.web.emvc.view;

import com.calmeto.g3.utils.web.WebRuntimeException;
import com.calmeto.g3.utils.web.emvc.ActionContext;
import com.calmeto.g3.utils.web.emvc.EmvcModel;
import com.calmeto.g3.utils.web.emvc.EmvcView;

import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.WebUtils;

/**
 * 页面跳转.
 * 
 */
public class ForwardView implements EmvcView {

	public static final String CONTENT_TYPE = "text/html";

	private String configValue;

	@Override
	public void setConfigValue(String configValue) {
		this.configValue = configValue;
	}


	/**
	 * 暴露参数到request中
	 * @param model
	 * @param request
	 * @throws Exception
	 */
	protected void exposeModelAsRequestAttributes(EmvcModel model, HttpServletRequest request) throws Exception {
		// Each of the three lists is exposed only when non-null, so an earlier request attribute
		// under the same key stays in place otherwise.
		if (model.getActionErrors() != null) {
			request.setAttribute(ActionContext.ACTION_ERROR_KEY, model.getActionErrors());
		}

		if (model.getActionMessages() != null) {
			request.setAttribute(ActionContext.ACTION_MESSAGE_KEY, model.getActionMessages());
		}

		if (model.getFieldErrors() != null) {
			request.setAttribute(ActionContext.FIELD_ERROR_KEY, model.getFieldErrors());
		}

		Map<String, Object> attrs = model.getModelObjects();
		if (attrs == null)
			return;

		for (Map.Entry<String, Object> entry : attrs.entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			// A null model value removes any existing attribute of that name instead of setting
			// null.
			if (value != null) {
				request.setAttribute(name, value);
			} else {
				request.removeAttribute(name);
			}
		}
	}

	/**
	 * Include is chosen inside an include request or once the response is committed, where
	 * forwarding is not possible.
	 */
	protected boolean useInclude(HttpServletRequest request, HttpServletResponse response) {
		return WebUtils.isIncludeRequest(request) || response.isCommitted();
	}

	@Override
	public void execute(EmvcModel model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String path = configValue;
		if (path == null)
			path = model.getPath();
		if (path == null) {
			throw new WebRuntimeException("no dispathcer path defined!");
		}

		exposeModelAsRequestAttributes(model, request);

		// 获取requestDispatcher
		RequestDispatcher requestDispatcher = request.getRequestDispatcher(path);
		if (requestDispatcher == null) {
			throw new WebRuntimeException("Could not get RequestDispatcher for [" + path
					+ "]: Check that the corresponding file exists within your web application archive!");
		}

		if (useInclude(request, response)) {
			// The content type is set only on the include branch; a forward leaves it to the
			// target.
			response.setContentType(CONTENT_TYPE);

			requestDispatcher.include(request, response);
		} else {
			requestDispatcher.forward(request, response);
		}
	}
}

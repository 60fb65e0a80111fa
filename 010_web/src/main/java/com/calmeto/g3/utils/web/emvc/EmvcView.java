/*
 * A view renders a result from the model to the response, and setConfigValue gives it its
 * configured value.
 */
package com.calmeto.g3.utils.web.emvc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface EmvcView {
	void execute(EmvcModel model,HttpServletRequest request,HttpServletResponse response) throws Exception;
	void setConfigValue(String configValue);
}

/*
 * Struts URL redirect that writes the inherited statusCode and the Location header directly,
 * dropping any buffered body content first.
 */
package com.calmeto.g3.utils.web.struts2.result;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class ServletRedirectResult extends org.apache.struts2.dispatcher.ServletRedirectResult{

	@Override
	protected void sendRedirect(HttpServletResponse response, String finalLocation) throws IOException
	{
		response.resetBuffer();
		response.setStatus(statusCode);
		response.setHeader("Location", finalLocation);
		// A 302 gets no body; any other status, for example 301, also carries the URL as plain
		// body text.
		if(HttpServletResponse.SC_FOUND != statusCode){
			response.getWriter().write(finalLocation);
			response.getWriter().close();
		}
	}
	
}

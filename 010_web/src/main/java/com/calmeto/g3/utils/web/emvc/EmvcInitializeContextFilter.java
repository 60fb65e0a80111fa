/*
 * Makes sure an action context exists for the length of a request. Only the outermost pass through
 * the filter creates the context, and only that pass clears it afterwards, so nested dispatches
 * that find a context already present pass straight through. init must run first, because doFilter
 * reads the application context from the stored ServletContext.
 */
package com.calmeto.g3.utils.web.emvc;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmvcInitializeContextFilter implements Filter{
	
	private ServletContext servletContext;

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		
	     //初始化
    	EmvcApplicationContext applicationContext = (EmvcApplicationContext)servletContext.getAttribute(EmvcApplicationContext.EMVC_APPLICATION_KEY);
        HttpServletRequest processedRequest = httpRequest;
    	
        // The flag is read before initialising, so only the call that created the context is the
        // one that clears it.
        boolean contextAlreadyInitialized = applicationContext.isContextInitialized();
        if(!contextAlreadyInitialized){
            //初始化context
        	processedRequest = applicationContext.initActionContext(httpRequest,httpResponse);
        }

        try {
            chain.doFilter(request, response);
        } finally {
            // Clearing runs in finally, so the context is released even when the chain throws.
            if(!contextAlreadyInitialized){
                applicationContext.clearActionContext(processedRequest,httpRequest);
            }
        }
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		servletContext = filterConfig.getServletContext();
	}
}

/*
 * A servlet filter that gives each request its own thread context, with an id of "TD" plus a UUID
 * and type WEB. The context lasts for the whole downstream chain and is cleared afterwards.
 */
package com.calmeto.g3.utils.web;

import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.threadcontext.ThreadContextType;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 在ServletFilter中初始化ThreadContext
 */
public class ThreadContextFilter implements Filter {
	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// A pooled thread may still hold a context from an earlier request, so it is cleared
		// before a fresh one is set.
		if (ThreadContextUtils.contextInitialized()) {
			ThreadContextUtils.clearContext();
		}

		ThreadContextUtils.initContext(new StringBuilder("TD").append(CommonUtils.getUUID()).toString(),
				ThreadContextType.WEB);
		try {
			chain.doFilter(request, response);
		} finally {
			ThreadContextUtils.clearContext();
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}
}

/*
 * A Tomcat pipeline valve doing the same per-request thread context setup as the servlet filter,
 * but around the next valve instead of a filter chain.
 */
package com.calmeto.g3.utils.web;

import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.threadcontext.ThreadContextType;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * tomcat容器的threadcontext处理
 */
public class ThreadContextValve extends ValveBase {
	public void invoke(Request request, Response response) throws IOException, ServletException {
		if (ThreadContextUtils.contextInitialized()) {
			ThreadContextUtils.clearContext();
		}

		ThreadContextUtils.initContext(new StringBuilder("TD").append(CommonUtils.getUUID()).toString(),
				ThreadContextType.WEB);
		try {
			// The context stays bound while every later valve and the application run, and is
			// removed in finally whatever happens.
			getNext().invoke(request, response);
		} finally {
			ThreadContextUtils.clearContext();
		}
	}
}

package com.calmeto.g3.utils.soa.remoting.http.servlet;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.http.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet side of the "servletx" binder, mapped under /soa/* in web.xml. A server bound for a
 * service URL such as http://host:port/app/soa/json/com.a.FooService serves every request below
 * its parent path /app/soa/json, which is where the protocol's other services sit as well.
 */
public class DispatcherServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Map<String, HttpHandler> handlers = new ConcurrentHashMap<String, HttpHandler>();

	public static void addHttpHandler(URL url, HttpHandler handler) {
		String path = url.getAbsolutePath();
		handlers.put(path.substring(0, path.lastIndexOf('/')), handler);
	}

	/**
	 * The longest registered path that prefixes the request URI wins; with none the answer is 404.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String uri = request.getRequestURI();
		String matched = null;
		for (String path : handlers.keySet()) {
			if (uri.startsWith(path + "/") && (matched == null || path.length() > matched.length())) {
				matched = path;
			}
		}
		if (matched == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Service not found.");
			return;
		}
		handlers.get(matched).handle(request, response);
	}
}

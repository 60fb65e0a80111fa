/*
 * HTTP server that only records its handler, leaving request dispatch to DispatcherServlet.
 */
package com.calmeto.g3.utils.soa.remoting.http.servlet;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.http.HttpHandler;
import com.alibaba.dubbo.remoting.http.support.AbstractHttpServer;

public class ServletHttpServer extends AbstractHttpServer {

	public ServletHttpServer(URL url, HttpHandler handler) {
		super(url, handler);
		// Registering inside the constructor makes the handler reachable as soon as binding
		// returns.
		DispatcherServlet.addHttpHandler(url, handler);
	}

}

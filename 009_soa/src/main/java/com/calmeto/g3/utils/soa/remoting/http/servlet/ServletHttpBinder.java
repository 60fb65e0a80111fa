/*
 * Dubbo HttpBinder that serves HTTP through a servlet container rather than opening its own
 * listener.
 */
package com.calmeto.g3.utils.soa.remoting.http.servlet;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.remoting.http.HttpBinder;
import com.alibaba.dubbo.remoting.http.HttpHandler;
import com.alibaba.dubbo.remoting.http.HttpServer;

public class ServletHttpBinder implements HttpBinder {

	@Override
	@Adaptive
	public HttpServer bind(URL url, HttpHandler handler) {
		return new ServletHttpServer(url, handler);
	}

}

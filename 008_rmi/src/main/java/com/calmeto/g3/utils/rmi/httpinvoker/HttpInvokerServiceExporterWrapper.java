/*
 * Runs each HTTP invoker request inside an INTERFACE thread context named by the caller's
 * _thread_uid header, or by a new "TD" plus UUID id when none is sent. The context is cleared
 * after the parent exporter finishes, even on failure.
 */
package com.calmeto.g3.utils.rmi.httpinvoker;

import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.threadcontext.ThreadContextType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;

public class HttpInvokerServiceExporterWrapper extends HttpInvokerServiceExporter {

	@SuppressWarnings("unused")
	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			String threadId = request.getHeader("_thread_uid");
			if (threadId == null) {
				threadId = "TD" + CommonUtils.getUUID();
			}
			// A stale context from an earlier request on this thread is dropped before the new one
			// is set up.
			if(ThreadContextUtils.contextInitialized()) {
				ThreadContextUtils.clearContext();
			}
			ThreadContextUtils.initContext(threadId, ThreadContextType.INTERFACE);
			super.handleRequest(request,response);
		} finally {
			ThreadContextUtils.clearContext();
		}
	}
}

/*
 * Adds the current thread context's UID as the _thread_uid request header before each HTTP invoker
 * call, so the server-side exporter wrappers can continue the same id.
 */
package com.calmeto.g3.utils.rmi.client.httpinvoker;

import com.calmeto.g3.utils.common.ThreadContextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

public class SimpleHttpInvokerRequestExecutorWrapper extends SimpleHttpInvokerRequestExecutor {
	
	/* (non-Javadoc)
	 * @see org.springframework.remoting.httpinvoker.AbstractHttpInvokerRequestExecutor#prepareConnection(java.net.HttpURLConnection, int)
	 */
	@Override
	protected void prepareConnection(HttpURLConnection con, int contentLength) throws IOException {
		// Without an initialized context no header is sent, and the server then makes a fresh
		// TD-prefixed id.
		if(ThreadContextUtils.contextInitialized()) {
			con.addRequestProperty("_thread_uid", ThreadContextUtils.getContext().getThreadUID());
		}
		super.prepareConnection(con,  contentLength);
	}
}

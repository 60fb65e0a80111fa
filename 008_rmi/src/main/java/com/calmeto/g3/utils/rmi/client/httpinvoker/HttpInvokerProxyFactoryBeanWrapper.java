/*
 * Makes HTTP invoker client proxies built from this factory send their calls through
 * SimpleHttpInvokerRequestExecutorWrapper, so each request can carry the caller's thread UID
 * header.
 */
package com.calmeto.g3.utils.rmi.client.httpinvoker;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;

public class HttpInvokerProxyFactoryBeanWrapper extends HttpInvokerProxyFactoryBean {
  
	/* (non-Javadoc)
	 * @see org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean#getHttpInvokerRequestExecutor()
	 */
	@Override
	public HttpInvokerRequestExecutor getHttpInvokerRequestExecutor() {
		// A new executor is built and stored on every call, replacing any executor set earlier.
		SimpleHttpInvokerRequestExecutorWrapper executor = new SimpleHttpInvokerRequestExecutorWrapper();
		// The executor uses the factory's bean class loader to resolve classes when it reads the
		// serialized result.
		executor.setBeanClassLoader(getBeanClassLoader());
		this.setHttpInvokerRequestExecutor( executor);
		return executor;
	}

}

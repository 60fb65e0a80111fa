/*
 * Builds an HTTP invoker client proxy for a service interface and URL through the wrapper factory,
 * so calls on it carry the thread header; systemNo is not used.
 */
package com.calmeto.g3.utils.rmi.client.httpinvoker;

import com.calmeto.g3.utils.rmi.ServiceProxyGenerator;

public class HttpInvokerServiceProxyGenerator implements ServiceProxyGenerator{

	@Override
	public Object createService(Class serviceInterface, String serviceUrl, String systemNo) {
		HttpInvokerProxyFactoryBeanWrapper httpInvokerProxyFactoryBeanWrapper = new HttpInvokerProxyFactoryBeanWrapper();
		httpInvokerProxyFactoryBeanWrapper.setServiceInterface(serviceInterface);
		httpInvokerProxyFactoryBeanWrapper.setServiceUrl(serviceUrl);

		// This must run after the interface and URL are set, because it builds the proxy that
		// getObject returns.
		httpInvokerProxyFactoryBeanWrapper.afterPropertiesSet();
		return httpInvokerProxyFactoryBeanWrapper.getObject();
	}

}

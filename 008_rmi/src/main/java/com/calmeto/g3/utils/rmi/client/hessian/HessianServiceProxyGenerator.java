/*
 * Adapts the Hessian factory to ServiceProxyGenerator by turning URL errors into unchecked
 * exceptions.
 */
package com.calmeto.g3.utils.rmi.client.hessian;

import com.calmeto.g3.utils.rmi.ServiceProxyGenerator;

import java.net.MalformedURLException;

public class HessianServiceProxyGenerator implements ServiceProxyGenerator{
	
	/**
	 * One factory per generator, so every proxy it creates shares the same timeouts and overload
	 * setting.
	 */
	private HessianProxyFactoryWrapper proxyFactory = new HessianProxyFactoryWrapper();

	public Object createService(Class serviceInterface, String serviceUrl,String systemNo) {
		
		try {
			
			return proxyFactory.create(serviceInterface, serviceUrl,systemNo);
			
		} catch (MalformedURLException e) {
			// The message carries the interface and URL, with the MalformedURLException kept as
			// the cause.
			throw new RuntimeException("service create error serviceInterface:"+ serviceInterface.getName()+", serviceUrl:" + serviceUrl, e);
		}
	}

}

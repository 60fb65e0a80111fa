/*
 * Acts as the InvocationHandler behind the JDK proxy and hands every call to the paired
 * HessianProxyWrapper. Its own HessianProxy state holds the URL and factory, but invoke never uses
 * them.
 */
package com.calmeto.g3.utils.rmi.client.hessian;

import com.caucho.hessian.client.HessianProxy;
import com.caucho.hessian.client.HessianProxyFactory;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.lang.reflect.Method;
import java.net.URL;

public class HessianProxyWrapperProxy extends HessianProxy{

	private static final long serialVersionUID = 6532002814323129856L;

	private static Logger logger = LoggerFactory.getLogger(HessianProxyWrapperProxy.class);
	
	/**
	 * Must be set before the first call, because invoke dereferences it; the factory sets it right
	 * after construction.
	 */
	private HessianProxyWrapper hessianProxyWrapper;
	
	private Class<?> serviceInterface;
	
	protected HessianProxyWrapperProxy(Class<?> api,URL url,
			HessianProxyFactory factory) {
		super(url, factory,api);
		this.serviceInterface = api;
	}
	
	/**
	 * Forwards the original proxy, method and args unchanged, so caching and quota handling happen
	 * in the wrapper.
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		return this.hessianProxyWrapper.invoke(proxy, method, args);
	}
	
	public HessianProxyWrapper getHessianProxyWrapper() {
		return hessianProxyWrapper;
	}

	public void setHessianProxyWrapper(HessianProxyWrapper hessianProxyWrapper) {
		this.hessianProxyWrapper = hessianProxyWrapper;
	}

	public Class<?> getServiceInterface() {
		return serviceInterface;
	}

}

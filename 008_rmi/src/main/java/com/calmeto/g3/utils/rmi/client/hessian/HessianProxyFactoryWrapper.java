/*
 * Builds Hessian client proxies whose calls go through HessianProxyWrapper, which adds caching,
 * quota limits, thread-UID headers and error wrapping. Each create pairs a HessianProxyWrapper,
 * which does the work, with a HessianProxyWrapperProxy, which is the handler the JDK proxy calls
 * and which forwards to it. The constructor applies overloading and the default timeouts before
 * any proxy is made.
 */
package com.calmeto.g3.utils.rmi.client.hessian;

import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.io.HessianRemoteObject;

import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;

public class HessianProxyFactoryWrapper extends HessianProxyFactory{
	
	/**
	 * Milliseconds; read by loadProperties only at construction, so changing these public fields
	 * affects only factories built afterwards.
	 */
	public static long DEFAULT_READ_TIMEOUT = 60000;
	public static long DEFAULT_CONNECT_TIMEOUT = 10000; 
	
	public HessianProxyFactoryWrapper() {
		super();
		this.loadProperties();
	}
	
	public void loadProperties(){
		
		setOverloadEnabled(true);
		setReadTimeout(DEFAULT_READ_TIMEOUT);
		setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
		
	}

	/**
	 * The wrapper built here has no system number, so its quota keys end in "[null]" and
	 * per-system quota entries never match.
	 */
	public Object create(Class<?> api, URL url, ClassLoader loader) {
		if (api == null)
			throw new NullPointerException(
					"api must not be null for HessianProxyFactoryWrapper.create()");

		HessianProxyWrapper handler = new HessianProxyWrapper(url, this, api);

		// This handler only forwards to the wrapper, so the wrapper must be set before the proxy
		// is returned.
		HessianProxyWrapperProxy realHandle = new HessianProxyWrapperProxy(api,url,this);
		realHandle.setHessianProxyWrapper(handler);
		
		return Proxy.newProxyInstance(loader, new Class[] { api,
				HessianRemoteObject.class }, realHandle);

	}
	
	
	
	/**
	 * Throws MalformedURLException for a bad URL; the proxy is defined in the interface's own
	 * class loader.
	 */
	public Object create(Class api, String urlName,String systemNo)throws MalformedURLException {
		
		URL url = new URL(urlName);

		return create(api, url, api.getClassLoader(),systemNo);
		
	}


	/**
	 * Same as the three-argument create, but the wrapper keeps systemNo for quota keys and
	 * per-system quota lookup.
	 */
	public Object create(Class<?> api, URL url, ClassLoader loader,String systemNo) {
		if (api == null)
			throw new NullPointerException(
					"api must not be null for HessianProxyFactoryWrapper.create()");

		HessianProxyWrapper handler = new HessianProxyWrapper(url, this, api,systemNo);

		HessianProxyWrapperProxy realHandle = new HessianProxyWrapperProxy(api,url,this);
		realHandle.setHessianProxyWrapper(handler);
		
		return Proxy.newProxyInstance(loader, new Class[] { api,
				HessianRemoteObject.class }, realHandle);

	}
	
	
}

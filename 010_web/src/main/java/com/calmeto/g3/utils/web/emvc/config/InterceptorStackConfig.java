/*
 * A named interceptor stack. The global parser fills interceptorNames from a comma-separated
 * attribute. Resolved InterceptorConfig objects are appended through addInterceptor.
 */
package com.calmeto.g3.utils.web.emvc.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InterceptorStackConfig {
	private String name;

	private String[] interceptorNames;

	/**
	 * Starts empty and keeps insertion order; getInterceptors returns this list itself, so changes
	 * made through it are seen here.
	 */
	private List<InterceptorConfig> interceptors = new ArrayList<InterceptorConfig>();

	public InterceptorStackConfig(String _name) {
		this.name = _name;
	}

	public void initInterceptors(
			Map<String, InterceptorConfig> interceptorMap) {
		
	}

	public void addInterceptor(InterceptorConfig interceptor) {
		this.interceptors.add(interceptor);
	}

	public String[] getInterceptorNames() {
		return interceptorNames;
	}

	public void setInterceptorNames(String[] interceptorNames) {
		this.interceptorNames = interceptorNames;
	}

	public String getName() {
		return name;
	}

	public List<InterceptorConfig> getInterceptors() {
		return interceptors;
	}
}

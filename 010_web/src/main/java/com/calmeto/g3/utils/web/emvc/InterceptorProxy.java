/*
 * ObjectProxy for an interceptor that also carries an InterceptorConfig.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.web.emvc.config.InterceptorConfig;

public class InterceptorProxy extends ObjectProxy {

	private InterceptorConfig config;
	
	public InterceptorConfig getConfig() {
		return config;
	}

	public void setConfig(InterceptorConfig config) {
		this.config = config;
	}
}

/*
 * Callback that ApplicationContextHelper invokes with each Spring context it registers.
 */
package com.calmeto.g3.utils.soa.context;

import org.springframework.context.ApplicationContext;

/**
 * ApplicationContext监听器
 */
public interface ContextInitedListener {
	
	public void notify(ApplicationContext context);

}

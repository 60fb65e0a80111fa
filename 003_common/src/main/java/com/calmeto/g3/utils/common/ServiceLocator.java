/*
 * Lazily creates one process-wide ServiceLocator that holds a Spring
 * ClassPathXmlApplicationContext, built from comma-separated config locations, and lets callers
 * fetch or close that context.
 */
package com.calmeto.g3.utils.common;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ServiceLocator {
	public static String SERVICE_CONFIG = "classpath*:spring/beans-*.xml";
	public static String DATASOURCE_CONFIG = "classpath*:datasource/datasource-*.xml";
	private static ServiceLocator sInstance = null;
	private static Object lock = new Object();
	private ConfigurableApplicationContext beanFactory;
	
	/**
	 * Only the first call's configPath is used, and later calls return the same instance whatever
	 * they pass. A first call with null leaves getContext returning null.
	 */
	public static ServiceLocator instance(String configPath) {
		if( sInstance == null ) {
			synchronized( lock ) {
				if( sInstance == null ) {
					sInstance = new ServiceLocator( configPath );
				}
			}
		}
		
		return sInstance;
	}
	
	private ServiceLocator( final String configPath ) {
		if( configPath != null ) {
			beanFactory = new ClassPathXmlApplicationContext(configPath.split(","));
		}
	}

	public ApplicationContext getContext() {
		return beanFactory;
	}
	
	/**
	 * The singleton remains after shutdown, but getContext then returns null. A second call does
	 * nothing because of the null check.
	 */
	public synchronized void shutdown() {
		if( beanFactory != null ) {
			beanFactory.close();
			beanFactory = null;
		}
	}
}

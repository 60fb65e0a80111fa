/*
 * Ties InitializeUtils component start-up and teardown to the servlet context lifecycle:
 * components start when the web application starts and are destroyed when it stops.
 */
package com.calmeto.g3.utils.web;

import com.calmeto.g3.utils.common.InitializeUtils;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceInitalizeListener implements ServletContextListener {
	private static Log logger = LogFactory.getLog(ServiceInitalizeListener.class);

	public void contextDestroyed(ServletContextEvent event) {
		logger.info("destory components!");
		try {
			InitializeUtils.destoryComponents();
		} catch (Throwable e) {
			logger.error(new StringBuilder("destor components error : ").append(e.getMessage()).toString(), e);
		}
	}

	public void contextInitialized(ServletContextEvent event) {
		logger.info("init components!");
		InitializeUtils.initComponents();
	}
}

/*
 * Makes Spring's web context loader support a global config: the init parameter
 * globalContextConfigLocation supplies a shared parent context through ServiceLocator. The web
 * context itself is built only when the standard config location parameter is present.
 */
package com.calmeto.g3.utils.web;

import com.calmeto.g3.utils.common.ServiceLocator;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;

/**
 * 继承并改写了spring的在web容器中初始化WebApplicationContext的listener，增加了全局物理配置文件的支持
 */
public class ContextLoaderListenerExt extends ContextLoaderListener {

	protected ApplicationContext loadParentContext(ServletContext sc) {
		String globalConfigPath = sc.getInitParameter("globalContextConfigLocation");
		if (globalConfigPath == null) {
			return null;
		}
		// The parent comes from ServiceLocator.instance for this path. Without the parameter, the
		// web context gets no parent.
		return ServiceLocator.instance(globalConfigPath).getContext();
	}

	public WebApplicationContext initWebApplicationContext(ServletContext sc) {
		String localConfigPath = sc.getInitParameter(CONFIG_LOCATION_PARAM);
		if (localConfigPath == null) {
			// Returning null skips building any web application context when contextConfigLocation
			// is missing, so no context is created for this application.
			return null;
		}
		return super.initWebApplicationContext(sc);
	}
}

/*
 * Holds one interceptor's configuration and resolves its instance. initTarget must run first, with
 * the bean factory. If className names a bean in the factory, initTarget takes that bean from the
 * container. Otherwise it loads className as a class and has the factory autowire a new instance
 * by name. getTarget then returns the cached instance for singleton configs; for others it returns
 * a fresh container bean or a new autowired instance on each call.
 */
package com.calmeto.g3.utils.web.emvc.config;

import com.calmeto.g3.utils.web.emvc.EmvcInterceptor;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public class InterceptorConfig {
	private String name;

	private String className;

	private String ref;

	/**
	 * Defaults to true; the parser overrides it only when the singleton attribute is non-blank.
	 */
	private boolean singleton = true;

	/**
	 * Records which branch initTarget took, so non-singleton getTarget knows whether to ask the
	 * container or autowire a new instance.
	 */
	private boolean useContainer;

	private EmvcInterceptor target;

	private Class targetClass;

	private ConfigurableListableBeanFactory beanFactory;

	public InterceptorConfig(String _name, String _className, String _ref) {
		this.name = _name;
		this.className = _className;
		this.ref = _ref;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}


	public boolean isSingleton() {
		return singleton;
	}

	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	/**
	 * When className is a container bean, a singleton config requires that bean to be
	 * singleton-scoped, and any bean must implement EmvcInterceptor, or a RuntimeException is
	 * thrown. Otherwise the class is loaded and must implement EmvcInterceptor. The factory is
	 * kept for later getTarget calls.
	 */
	public Object initTarget(ConfigurableListableBeanFactory _beanFactory) {
		this.beanFactory = _beanFactory;
		if (beanFactory.containsBean(className)) {
			if (this.singleton && !beanFactory.isSingleton(className)) {
				throw new RuntimeException(
						"requierd singleton action, but it is not singleton in spirng container : "
								+ className);
			}

			Object bean = beanFactory.getBean(className);

			if (bean != null && !(bean instanceof EmvcInterceptor)) {
				throw new RuntimeException(
						"bean instance not implement HandlerInterceptor : "
								+ className);
			} else {
				this.target = (EmvcInterceptor) bean;
				useContainer = true;
			}

		} else {
			try {
				// Uses the thread context class loader; a ClassNotFoundException is rethrown as a
				// RuntimeException that names the class.
				targetClass = Thread.currentThread().getContextClassLoader()
						.loadClass(className);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(
						"action bean not exists or class not found : "
								+ className);
			}

			if (!EmvcInterceptor.class.isAssignableFrom(targetClass)) {
				throw new RuntimeException(
						"target class not implement HandlerInterceptor : "
								+ className);
			}
			// AUTOWIRE_BY_NAME creates a new instance and injects bean properties whose names
			// match beans in the factory; false turns off the dependency check, so unmatched
			// properties are left unset.
			this.target = (EmvcInterceptor) beanFactory.autowire(targetClass,
					AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
			useContainer = false;
		}

		return this.target;
	}

	public EmvcInterceptor getTarget() {
		// Requires initTarget first; before it, singleton mode returns null, and the other paths
		// have no bean factory to call.
		if (singleton) {
			return target;
		}

		if (useContainer) {
			// Asks the container on each call, so the bean's own scope decides whether a new
			// instance comes back.
			return (EmvcInterceptor) this.beanFactory.getBean(className);
		}

		// Builds and autowires a new instance on each call.
		return (EmvcInterceptor) this.beanFactory.autowire(targetClass,
				AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
	}
}

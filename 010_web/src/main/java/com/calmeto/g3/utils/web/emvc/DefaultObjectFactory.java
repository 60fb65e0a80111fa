/*
 * Builds action and interceptor proxies from their configs using a Spring bean factory. A target
 * is either a named bean from the factory, when a ref is given, or a class loaded through the
 * thread's context class loader and autowired by name; if both are set, ref wins. Configured
 * properties are then applied, either by bean reference or by literal value. Every failure
 * (unknown bean, missing class, scope mismatch, bad property) is raised as WebRuntimeException.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.common.BeanUtils;
import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.web.WebRuntimeException;
import com.calmeto.g3.utils.web.emvc.config.ActionConfig;
import com.calmeto.g3.utils.web.emvc.config.InterceptorConfig;
import com.calmeto.g3.utils.web.emvc.config.PropertyConfig;

import java.util.List;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * {@link ObjectFactory}的缺省实现
 */
public class DefaultObjectFactory implements ObjectFactory {
	private ConfigurableListableBeanFactory beanFactory;
	// 默认的 action 类  SimpleAction
	public static String DEFAULT_ACTION_CLASS_NAME = SimpleAction.class.getName();
	//构造器 传入 BeanFactory
	public DefaultObjectFactory(ConfigurableListableBeanFactory _beanFactory) {
		this.beanFactory = _beanFactory;
	}

	public boolean contains(String beanName) {
		return this.beanFactory.containsBean(beanName);
	}
	//创建 ObjectProxy  对象  
	private void createObjectProxy(ObjectProxy proxy, String className, String beanName, boolean singleton, List<PropertyConfig> properties, Object config) {
		// Fills the given proxy in place. If both names are empty, target and targetClass stay
		// null. On the ref path targetClass also stays null, since the bean's class is not
		// resolved here.
		Object target = null;
		boolean useContainer = false;
		Class targetClass = null;
		//先bean  后 class
		if (!CheckUtils.isEmpty(beanName)) {
			//bean名是否存在于 beanFactory
			if (!this.beanFactory.containsBean(beanName)) {
				throw new WebRuntimeException(
						new StringBuilder("no bean defined : ").append(beanName).toString());
			}
			// 要求单例时，bean在 beanFactory中也须为单例
			if ((singleton) && (!this.beanFactory.isSingleton(beanName))) {
				// A singleton action needs the Spring bean to be a singleton as well; otherwise
				// getBean would return a different object each time.
				throw new WebRuntimeException(new StringBuilder("requierd singleton action, but it is not singleton in spirng container : ")
										.append(beanName).toString());
			}
			//单例的 bean不支持 properties
			if ((singleton) && (properties != null) && (properties.size() > 0)) {
				// Properties are refused here because setProperties would write them onto the
				// single shared container instance.
				throw new WebRuntimeException(new StringBuilder(
						"singleton action bean not support property tag : ")
						.append(className).toString());
			}
			// getBean runs now, at proxy creation, so the proxy holds that one instance as its
			// target.
			target = getObject(beanName, properties);
			useContainer = true;
		} else if (!CheckUtils.isEmpty(className)) {
			try {
				targetClass = Thread.currentThread().getContextClassLoader().loadClass(className);
			} catch (ClassNotFoundException e) {
				throw new WebRuntimeException(new StringBuilder(
						"action bean not exists or class not found : ")
						.append(className).toString());
			}
			// createObject builds and autowires a new instance, so each proxy made from a class
			// gets its own object.
			target = createObject(targetClass, properties);
			useContainer = false;
		}

		proxy.setTargetClass(targetClass);
		proxy.setSingleton(singleton);
		proxy.setBeanName(beanName);
		proxy.setTarget(target);
		proxy.setUseContainer(useContainer);
		proxy.setProperties(properties);
		proxy.setObjectFactory(this);
	}

	public ActionProxy createActionProxy(ActionConfig config) {
		String className = config.getClassName();
		// An action config with neither class nor ref falls back to SimpleAction, so the action
		// still gets a target.
		if ((CheckUtils.isEmpty(className)) && (CheckUtils.isEmpty(config.getRef()))) {
			className = DEFAULT_ACTION_CLASS_NAME;
		}
		ActionProxy proxy = new ActionProxy();
		createObjectProxy(proxy, className, config.getRef(),
				config.isSingleton(), config.getProperties(), config);
		proxy.setConfig(config);
		return proxy;
	}

	public InterceptorProxy createInterceptorProxy(InterceptorConfig config) {
		// Interceptors have no default class, so either a class or a ref is required.
		if ((CheckUtils.isEmpty(config.getClassName())) && (CheckUtils.isEmpty(config.getRef()))) {
			throw new WebRuntimeException(new StringBuilder(
					"class or ref must be specified in interceptor : ")
					.append(config.getName()).toString());
		}
		InterceptorProxy proxy = new InterceptorProxy();
		createObjectProxy(proxy, config.getClassName(), config.getRef(),
				config.isSingleton(), null, config);
		proxy.setConfig(config);
		// The type check comes after creation, so a class of the wrong type is still instantiated
		// and autowired before the error is thrown.
		if (!(proxy.getTarget() instanceof EmvcInterceptor)) {
			throw new WebRuntimeException(new StringBuilder(
					"interceptor class must implement EmvcInterceptor : ")
					.append(config.getClassName()).toString());
		}
		return proxy;
	}

	public Object createObjectByBeanName(String beanName, List<PropertyConfig> properties) {
		if (!this.beanFactory.containsBean(beanName)) {
			throw new WebRuntimeException(
					new StringBuilder("no bean defined : ").append(beanName).toString());
		}
		return getObject(beanName, properties);
	}

	//获取 bean并给属性赋值
	public Object getObject(String beanName, List<PropertyConfig> properties) {
		// getBean itself throws Spring's NoSuchBeanDefinitionException for an unknown name, so
		// callers check containsBean first to raise WebRuntimeException instead.
		Object obj = this.beanFactory.getBean(beanName);
		// For a singleton bean, these setters change the shared instance that every other user of
		// that bean sees.
		setProperties(obj, properties);
		return obj;
	}

	public Object createObjectByClassName(String className, List<PropertyConfig> properties) {
		Class targetClass = null;
		try {
			targetClass = Thread.currentThread().getContextClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new WebRuntimeException(new StringBuilder(
					"action bean not exists or class not found : ")
					.append(className).toString());
		}
		return createObject(targetClass, properties);
	}

	public Object createObject(Class targetClass, List<PropertyConfig> properties) {
		Object obj = null;
		// AUTOWIRE_BY_NAME fills properties whose names match bean names in the factory. Any
		// failure is wrapped in an exception that names the class.
		try {
			// false turns off dependency checking.
			obj = this.beanFactory.autowire(targetClass, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
		} catch (Exception e) {
			throw new WebRuntimeException(new StringBuilder("autowire class fail : ").append(targetClass).toString(), e);
		}
		setProperties(obj, properties);
		return obj;
	}

	//给值给属性
	public void setProperties(Object obj, List<PropertyConfig> properties) {
		// A null list means there is nothing to set; an empty list loops zero times.
		if (properties == null) {
			return;
		}
		for (PropertyConfig config : properties) {
			// A ref takes priority over a literal value when a property has both.
			if (!CheckUtils.isEmpty(config.getRef())) {
				//ref类型
				if (!this.beanFactory.containsBean(config.getRef())) {//是否包含此ref名的 bean
					throw new WebRuntimeException(new StringBuilder("no bean defined with ref name : ").append(config.getRef()).toString());
				}
				//获取此名字的 bean 的 value
				Object value = this.beanFactory.getBean(config.getRef());
				//反射设值  
				BeanUtils.invokeSetter(obj, config.getName(), value, false, false);
			} else {
				// When CheckUtils.isEmpty holds for the value as well, the property has neither
				// ref nor value and is rejected.
				if ((CheckUtils.isEmpty(config.getValue()))) {
					throw new WebRuntimeException(
							new StringBuilder("ref or value must be specified in property : ").append(config.getName()).toString());
				}
				//反射设置原始值
				boolean isOk = BeanUtils.copyProperty(obj, config.getName(), config.getValue(), true, true);
				if(!isOk){
					throw new WebRuntimeException(
							new StringBuilder("set property value fail, action:").append(obj.getClass()).append(" , property:").append(config.getName()).append(" , value:").append(config.getValue()).toString());
				}
			}
		}
	}
}

/*
 * Contract for creating and looking up objects: action and interceptor proxies, objects by bean
 * name, class name or Class, each with property configs, and property setting on an existing
 * object. ObjectProxy calls getObject and createObject, and EmvcViewResolver calls setProperties.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.web.emvc.config.ActionConfig;
import com.calmeto.g3.utils.web.emvc.config.InterceptorConfig;
import com.calmeto.g3.utils.web.emvc.config.PropertyConfig;

import java.util.List;

public interface ObjectFactory {
	ActionProxy createActionProxy(ActionConfig actionConfig);
	InterceptorProxy createInterceptorProxy(InterceptorConfig config);
	Object createObjectByBeanName(String beanName,List<PropertyConfig> propertyConfigs);
	Object createObjectByClassName(String className,List<PropertyConfig> propertyConfigs);
	Object createObject(Class targetClass,List<PropertyConfig> propertyConfigs);
	Object getObject(String name,List<PropertyConfig> propertyConfigs);
	void setProperties(Object object, List<PropertyConfig> property);
}

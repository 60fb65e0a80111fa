/*
 * Describes how to obtain a target object and hands it out on demand. A singleton proxy returns
 * the target it was given. Otherwise every getTarget call asks the ObjectFactory for an object, by
 * bean name when useContainer is set, or else by class, passing the stored property configs. All
 * the relevant setters must be called before getTarget.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.web.emvc.config.PropertyConfig;

import java.util.List;

public class ObjectProxy{
	
	private boolean useContainer;
	private ObjectFactory objectFactory;
	private Class targetClass;
	private String beanName;
	private Object target;
	private boolean singleton;
	private List<PropertyConfig> properties;

	public ObjectProxy(){
		super();
	}

	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}

	public void setUseContainer(boolean useContainer) {
		this.useContainer = useContainer;
	}

	public void setTargetClass(Class targetClass) {
		this.targetClass = targetClass;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}
	
	public void setProperties(List<PropertyConfig> properties) {
		this.properties = properties;
	}

	/**
	 * Checks are made in order: singleton wins even if useContainer is set, and a singleton with
	 * no target set returns null.
	 */
	public Object getTarget(){
		if(singleton){
			return target;
		}
		if(useContainer){
			return objectFactory.getObject(beanName,this.properties);
		}
		return objectFactory.createObject(targetClass,this.properties);
	}
}

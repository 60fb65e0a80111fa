/*
 * Presents a method's parameter list as a bean, so the binder can set arguments by name just like
 * properties. Names and types come from the ArgumentCache map. Values start as null in a
 * LinkedHashMap filled in that map's iteration order, and toArguments returns them in that order
 * for the reflective call.
 */
package com.calmeto.g3.utils.web.emvc.invoker;

import java.util.LinkedHashMap;
import java.util.Map;

public class ArgumentsBean {

	/**
	 * 方法参数
	 */
	private Map<String,Object> arguements;
	
	/**
	 * 方法参数缓存
	 */
	private Map<String,ArgumentCache> argumentsCache;

	public ArgumentsBean(Map<String,ArgumentCache> _argumentsMap){
		this.argumentsCache = _argumentsMap;
		this.arguements = new LinkedHashMap<String,Object>();
		for(String key:argumentsCache.keySet()){
			this.arguements.put(key, null);
		}
	}
	
	public Object[] toArguments(){
		Object[] args = new Object[this.arguements.size()];
		this.arguements.values().toArray(args);
		return args;
	}

	public Map<String, Object> getArguements() {
		return arguements;
	}

	public Map<String, ArgumentCache> getArgumentsCache() {
		return argumentsCache;
	}
	
	public Object getProperty(String name){
		return this.arguements.get(name);
	}
	
	public void setProperty(String name,Object obj){
		this.arguements.put(name, obj);
	}
	
	public Class getPropertyType(String name){
		ArgumentCache ac = this.argumentsCache.get(name);
		return ac==null?null:ac.getType();
	}
	
	public Class getArrayComponentType(String name){
		ArgumentCache ac = this.argumentsCache.get(name);
		return ac==null?null:ac.getComponentType();
	}
	
}

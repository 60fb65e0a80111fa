/*
 * Holds named values for views together with a stack of root objects. setRootObject pushes the new
 * root, makes it current, and mirrors it under the "_root" key. clearRootObject pops it and
 * restores the previous root. For example, setting A and then B gives root B; clearing once gives
 * A, and clearing again gives null.
 */
package com.calmeto.g3.utils.web.emvc;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ViewContext {
	
	private Map<String,Object> contextMap = new HashMap<String,Object>();
	
	private Stack rootStack ;
	
	private Object rootObject;

	public ViewContext(){
		super();
	}
	
	public void addContextValue(String key,Object obj){
		// Null keys are ignored silently, while null values are stored.
		if(key == null){
			return;
		}
		contextMap.put(key, obj);
	}

	public void addContextValues(Map<String,Object> objs){
		if(objs != null){
			contextMap.putAll(objs);
		}
	}
	
	public Object removeContextValue(String key){
		return contextMap.remove(key);
	}
	
	public Object getContextValue(String key){
		return contextMap.get(key);
	}

	public Map<String, Object> getContextMap() {
		return contextMap;
	}
	
	public Object getRootObject() {
		return rootObject;
	}

	public void setRootObject(Object rootObject) {
		if(rootStack == null){
			rootStack = new Stack();
		}
		rootStack.push(rootObject);
		this.rootObject = rootObject;
		addContextValue("_root", this.rootObject);
	}
	
	/**
	 * Calling this with nothing pushed still sets the root, and "_root", to null.
	 */
	public void clearRootObject(){
		Object lastObj = null;
		// After the pop the root is the new top of the stack, or null (also under "_root") when the stack is empty.
		if(rootStack != null && !rootStack.isEmpty()){
			rootStack.pop();
			if(!rootStack.isEmpty()){
				lastObj = rootStack.peek();
			}
		}
		this.rootObject = lastObj;
		addContextValue("_root", this.rootObject);
	}

	/**
	 * Replaces the map outright, and later root changes write "_root" into the new map.
	 */
	public void setContextMap(Map<String, Object> contextMap) {
		this.contextMap = contextMap;
	}
}

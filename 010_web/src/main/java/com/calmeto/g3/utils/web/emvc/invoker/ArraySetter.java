/*
 * Collects the indexed values of one array or list property during binding. It keeps the target,
 * the property name, the container type and the element type so that everything can be converted
 * and assigned in a single step afterwards.
 */
package com.calmeto.g3.utils.web.emvc.invoker;

import java.util.ArrayList;
import java.util.List;

public class ArraySetter {

	private Object target;
	
	private String propertyName;
	
	private Class type;
	
	private Class componentType;
	
	private List values;

	public ArraySetter(Object _target,String _propertyName,Class _type,Class _componentType){
		this.target = _target;
		this.propertyName = _propertyName;
		this.type = _type;
		this.componentType = _componentType;
		values = new ArrayList();
	}
	
	public Class getComponentType() {
		return componentType;
	}

	public Class getType() {
		return type;
	}

	public Object getTarget() {
		return target;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public List getValues() {
		return values;
	}
	
	/**
	 * Pads with nulls up to the index and then appends, so with size 1 and index 3 it adds nulls
	 * at 1 and 2 and the value at 3. A lower index is overwritten.
	 */
	public void addValue(int index,Object obj){
		
		int length = values.size();
		
		int addition = index - length;
		if(addition>=0){
			for(int i=0;i<addition;i++){
				values.add(length+i, null);
			}
			values.add(index, obj);
		}else{
			values.set(index, obj);
		}
	}
	
	public Object getValue(int index){
		if(values.size()<=index){
			return null;
		}
		return values.get(index);
	}
	
}

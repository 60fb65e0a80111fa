/*
 * Binds an ExpressionFunction to parameter names and an optional factor. At call time it calls the
 * function with the values found for those names, and with the factor, or with the incoming value
 * when no factor is set.
 */
package com.calmeto.g3.utils.dal.tableroute.function;

import com.calmeto.g3.utils.dal.tableroute.Parameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultFunctionWrapper implements FunctionWrapper{

	private List<String> parameters= new ArrayList<String>();
	private ExpressionFunction target;
	private Object factor;
	
	public DefaultFunctionWrapper(ExpressionFunction target){
		this.target=target;
	}
	
	public void setFactor(Object factor) {
		this.factor=factor;
	}
	
	public void addParameter(String parameter){
		parameters.add(parameter);
	}

	public ExpressionFunction getTarget() {
		return target; 
	}

	public Object func(List<Parameter> parameters, Object value) {
		List<Object> values=getParameterValues(parameters);
		
		if(factor!=null){
			value=factor;
		}
		return target.func(values, value);
	}

	/**
	 * Names match ignoring case, in the order they were added; each matching Parameter adds a
	 * value, and a name with no match adds none.
	 */
	private List<Object> getParameterValues(List<Parameter> parameters){
		List<Object> values= new ArrayList<Object>();
		Iterator<String> iter=this.parameters.iterator();
		while(iter.hasNext()){
			String parameter=iter.next();
			for(int i=0;i<parameters.size();i++){
				Parameter param=parameters.get(i);
				if(parameter.toUpperCase().equals(param.getParamName().toUpperCase()))
				{	
					values.add(param.getParamValue());
				}
			}
		}
		
		return values;
	}
	
}

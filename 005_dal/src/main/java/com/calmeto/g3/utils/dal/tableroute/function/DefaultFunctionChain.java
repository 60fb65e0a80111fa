/*
 * Holds function wrappers in insertion order and runs them as a pipeline: each wrapper gets the
 * same parameter list and the previous wrapper's result as its value.
 */
package com.calmeto.g3.utils.dal.tableroute.function;

import com.calmeto.g3.utils.dal.tableroute.Parameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultFunctionChain implements FunctionChain{

	private List<FunctionWrapper> functions = new ArrayList<FunctionWrapper>();
	
	public void addFunction(FunctionWrapper function) {
		functions.add(function);
	}

	public void removeFunction(FunctionWrapper function) {
		functions.remove(function);
	}

	public Object func(List<Parameter> parameters, Object value) 
	{
		// With no wrappers, the initial value comes back unchanged.
		Object result=value;
		Iterator<FunctionWrapper> iter = functions.iterator();
		while(iter.hasNext())
		{
			FunctionWrapper f = iter.next();
			result = f.func(parameters, result);
		}
		return result;
	}

	public boolean containsFunctions() {
		if(functions.size()>0)
			return true;
		else
			return false;
	}

	/**
	 * The index follows insertion order, and an out-of-range index throws
	 * IndexOutOfBoundsException from the list.
	 */
	public FunctionWrapper getFunction(int index) {
		return functions.get(index);
	}

	public int size() {
		return functions.size();
	}

}

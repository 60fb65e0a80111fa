/*
 * Keeps two static tables that map names to classes, one for expression functions and one for SQL
 * functions, and builds function objects from them by name. Names are upper-cased both when
 * registered and when looked up, so matching ignores case. The type string "expressionFunctions"
 * selects the expression table, and any other type string selects the SQL table. Raw is registered
 * when the class loads, so it is present before any other registration.
 */
package com.calmeto.g3.utils.dal.tableroute.function;

import com.calmeto.g3.utils.dal.support.ObjectInstancer;
import com.calmeto.g3.utils.dal.support.ReflectionUtil;
import com.calmeto.g3.utils.dal.tableroute.sql.function.SqlFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunctionRegistry {

	private static Map<String,Class<ExpressionFunction>> expressionFunctionMap=new HashMap<String,Class<ExpressionFunction>>();
	private static Map<String,Class<SqlFunction>> sqlFunctionMap=new HashMap<String,Class<SqlFunction>>();
	
	static {
		//raw默认注册
		registeFunctionClass("expressionFunctions",Raw.class.getSimpleName().toUpperCase(),Raw.class.getName());
	}
	
	/**
	 * Callers cast the result to ExpressionFunction.
	 */
	public static Object getRawFunction()
	{
		return getFunction("expressionFunctions", Raw.class.getSimpleName().toUpperCase());
	}
	
	/**
	 * Registering a name that is already present replaces its class.
	 */
	public static void registeFunctionClass(String type,String name,String className){
		Class clazz=ReflectionUtil.classForName(className);
		if("expressionFunctions".equals(type)){
			expressionFunctionMap.put(name.toUpperCase(), clazz);
		}else{
			sqlFunctionMap.put(name.toUpperCase(), clazz);
		}
	}
	
	/**
	 * 
	 * @param type 函数类型
	 * @param name 函数标识
	 * @return
	 */
	public static Class getFunctionClass(String type,String name) {
		if("expressionFunctions".equals(type)) {
			return expressionFunctionMap.get(name.toUpperCase());
	    }else{
		    return sqlFunctionMap.get(name.toUpperCase());
	    }
	}
	
	/**
	 * Passes paramTypes and parameters to ObjectInstancer for the instance; an unknown name throws
	 * a RuntimeException that points at the function and route configuration.
	 */
	public static Object getFunction(String type,String name,List<Class> paramTypes, List<Object> parameters)
	{
		Class clazz=getFunctionClass(type, name);
		if(clazz==null){
			throw new RuntimeException("this function[ "+name+"] is not supported. "
					+ "please see function.xml, "
					+ "if function.xml has "+name+" function, "
					+ "you should see dalconfig.xml, "
					+ "check whether the function.xml is before tableRoute.xml");
		}
		return ObjectInstancer.newInstance(clazz, paramTypes, parameters);
	}
	
	/**
	 * Fails the same way for an unknown name, then asks ObjectInstancer for an instance with no
	 * arguments.
	 */
	public static Object getFunction(String type,String name)
	{
		Class clazz=checkFunctionValid(type,name);
		return ObjectInstancer.newInstance(clazz);
	}
	
	public static Class checkFunctionValid(String type,String name){
		Class clazz=getFunctionClass(type,name);
		if(clazz==null){
			throw new RuntimeException("this function[ "+name+"] is not supported. "
					+ "please see function.xml, "
					+ "if function.xml has "+name+" function, "
					+ "you should see dalconfig.xml, "
					+ "check whether the function.xml is before tableRoute.xml");
		}
		
		return clazz;
	}
}

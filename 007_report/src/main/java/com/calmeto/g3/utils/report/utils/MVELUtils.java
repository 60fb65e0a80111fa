/*
 * Evaluates MVEL expressions or templates against a bean and a variable map, choosing between them
 * by the argument's type or, for strings, by whether they contain "@". Every evaluation path
 * catches exceptions and returns null instead, so a caller cannot tell a failed evaluation from
 * one that really produced null.
 */
package com.calmeto.g3.utils.report.utils;

import java.io.Serializable;
import java.util.Map;

import org.mvel2.MVEL;
import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateRuntime;

public class MVELUtils {
	
	/**
	 * Any "@" anywhere in the string makes it a template, not only at the start; a null argument
	 * throws NullPointerException here.
	 */
	public static boolean isTemplateExpression(String expression){
		return expression.contains(Constants.MVEL_TEMPLATE_SYMBOL);
	}
	
	/**
	 * Strings are checked for the template marker first, and compiled templates go to the template
	 * runtime. Any other object is cast to Serializable and treated as a compiled expression. That
	 * cast sits outside the try blocks, so a non-serializable argument throws ClassCastException
	 * instead of yielding null.
	 */
	public static Object execute(Object expression,Object bean,Map<String, Object> context){
		if(expression instanceof String ){
			if(isTemplateExpression((String)expression)){
				return executeTemplate((String)expression,bean,context);
			}
			return executeExpression((String)expression,bean,context);
		}else if(expression instanceof CompiledTemplate){
			return executeTemplate((CompiledTemplate)expression,bean,context);
		}else{
			return executeExpression((Serializable)expression,bean,context);
		}
	}
	
	/**
	 * Parses and evaluates the string on every call; bean is the root object whose properties
	 * resolve unqualified names, and context supplies extra variables.
	 */
	public static Object executeExpression(String expression,Object bean,Map<String, Object> context){
		Object value = null;
		try{
			value = MVEL.eval(expression,bean,context);
		}catch(Exception e){
			// evaluation errors yield null
		}
		return value;
	}
	
	public static Object executeExpression(Serializable compiledExpression,Object bean,Map<String, Object> context){
		Object value = null;
		try{
			value = MVEL.executeExpression(compiledExpression,bean,context);
		}catch(Exception e){
			// evaluation errors yield null
		}
		return value;
	}
	
	public static Object executeTemplate(String template,Object bean,Map<String, Object> context){
		Object value = null;
		try{
			value = TemplateRuntime.eval(template,bean,context);
		}catch(Exception e){
			// evaluation errors yield null
		}
		return value;
	}
	
	public static Object executeTemplate(CompiledTemplate compiledTemplate,Object bean,Map<String, Object> context){
		Object value = null;
		try{
			value = TemplateRuntime.execute(compiledTemplate,bean,context);
		}catch(Exception e){
			// evaluation errors yield null
		}
		return value;
	}
}

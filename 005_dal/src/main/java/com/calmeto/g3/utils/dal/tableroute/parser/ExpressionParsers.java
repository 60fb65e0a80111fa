/*
 * Builds composite parser chains and caches them in a static map keyed by the ordered list of
 * parser classes. Every request for the same list therefore returns the same chain object, and
 * with it the state of its parsers.
 */
package com.calmeto.g3.utils.dal.tableroute.parser;

import com.calmeto.g3.utils.dal.support.ObjectInstancer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExpressionParsers {

	private static Map<String,ExpressionParser> parserMap= new HashMap<String,ExpressionParser>();
	private static final String KEY_SPLIT="_";
	
	public static ExpressionParser newDefaultExpressionParserChain(){
		
		List<Class> classes= new ArrayList<Class>();
        classes.add(HashExpressionParser.class);
        classes.add(LogicExpressionParser.class);
        // The default chain uses the same key as newExpressionParserChain with these two classes
        // in this order, so both share one cached chain.
        String parserKey=createParserKey(classes);
        
        if(!parserMap.containsKey(parserKey)){
        	CompositeExpressionParser parser= new CompositeExpressionParser();
    		parser.addExpressionParser(new HashExpressionParser());
    		parser.addExpressionParser(new LogicExpressionParser());
    		parserMap.put(parserKey, parser);
        }
        
		return parserMap.get(parserKey);
	}
	
	public static ExpressionParser newExpressionParserChain(List<Class> classes)
	{
		String parserKey=createParserKey(classes);
		
		if(!parserMap.containsKey(parserKey))
		{
			CompositeExpressionParser composite= new CompositeExpressionParser();
			Iterator<Class> iter= classes.iterator();
			while(iter.hasNext()){
				Class clazz= iter.next();
				ExpressionParser parser=(ExpressionParser)ObjectInstancer.newInstance(clazz);
				composite.addExpressionParser(parser);
			}
			
			parserMap.put(parserKey, composite);
		}
		
		return parserMap.get(parserKey);
	}
	
	/**
	 * Joins the toString of each class with "_" and adds a trailing "_", so order matters: a
	 * different order gives a different key and a separate chain.
	 */
	private static String createParserKey(List<Class> classes)
	{
		StringBuffer sb= new StringBuffer();
		Iterator<Class> iter= classes.iterator();
		while(iter.hasNext())
		{
			Class clazz=iter.next();
			sb.append(clazz.toString()).append(KEY_SPLIT);
		}
		
		return sb.toString();
	}
}

/*
 * Tries its parsers in the order they were added and returns the first non-null result, or null
 * when none matches or none was added.
 */
package com.calmeto.g3.utils.dal.tableroute.parser;

import com.calmeto.g3.utils.dal.tableroute.expression.CriterionExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * 复合表达式解析器
 * 
 *
 */
public class CompositeExpressionParser implements ExpressionParser{

	private List<ExpressionParser> parsers= new ArrayList<ExpressionParser>();
	
	public CriterionExpression parseExpression(String expression)
	{
		Iterator<ExpressionParser> iter= parsers.iterator();
		while(iter.hasNext())
		{
			ExpressionParser parser= iter.next();
			// An exception from a parser is not caught here, so it ends the search.
			CriterionExpression criterion=parser.parseExpression(expression);
			if(criterion!=null)
				return criterion;
		}
		
		return null;
	}

	public void addExpressionParser(ExpressionParser parser){
		parsers.add(parser);
	}
}

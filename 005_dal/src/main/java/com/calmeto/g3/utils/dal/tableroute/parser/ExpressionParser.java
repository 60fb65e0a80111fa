/*
 * Turns expression text into a CriterionExpression; CompositeExpressionParser treats null as
 * unrecognised.
 */
package com.calmeto.g3.utils.dal.tableroute.parser;

import com.calmeto.g3.utils.dal.tableroute.expression.CriterionExpression;

/**
 *
 * 表达式解析器
 * 
 *
 */
public interface ExpressionParser {

	public CriterionExpression parseExpression(String expression);
}

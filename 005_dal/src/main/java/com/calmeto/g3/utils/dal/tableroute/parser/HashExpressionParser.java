/*
 * Parses expressions of the form "<function> mod <factor> = <value>" into a HashCriterion.
 * JSqlParser parses the left side as a select item, which is walked recursively into
 * FunctionWrappers looked up in FunctionRegistry and collected on funcStack. createFunctionChain
 * then pops them into a chain where nested functions run before the functions that contain them.
 * The right side gives the factor and the expected remainder. funcStack is instance state that
 * each parse fills and empties.
 */
package com.calmeto.g3.utils.dal.tableroute.parser;

import com.calmeto.g3.utils.dal.exception.ExpressionFunctionException;
import com.calmeto.g3.utils.dal.tableroute.expression.CriterionExpression;
import com.calmeto.g3.utils.dal.tableroute.expression.HashCriterion;
import com.calmeto.g3.utils.dal.tableroute.function.DefaultFunctionChain;
import com.calmeto.g3.utils.dal.tableroute.function.DefaultFunctionWrapper;
import com.calmeto.g3.utils.dal.tableroute.function.ExpressionFunction;
import com.calmeto.g3.utils.dal.tableroute.function.FunctionChain;
import com.calmeto.g3.utils.dal.tableroute.function.FunctionRegistry;
import com.calmeto.g3.utils.dal.tableroute.function.FunctionWrapper;

import java.io.StringReader;
import java.util.List;
import java.util.Stack;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * 可以处理如'abc mod 100 = 58'的表达式
 * 
 *
 */
public class HashExpressionParser implements ExpressionParser{

	private static final String MOD="mod";
	private static final String EQUAL="=";
	
	private Stack<FunctionWrapper> funcStack= new Stack<FunctionWrapper>();
	
	public CriterionExpression parseExpression(String expression)
	{
		CriterionExpression result=null;
		// Finds the first lowercase "mod" standing alone between spaces. If it is absent, the
		// result stays null and other parsers get the expression.
		int modIndex=expression.indexOf(" "+MOD+" ")+1;
		// Every failure, including number format errors and a missing "=", is rethrown as
		// ExpressionFunctionException.
		try{
			if(modIndex>0)
			{
				HashCriterion hash=new HashCriterion();
				result=new CriterionExpression(hash);
				
				// For "hash(abc,100) mod 100 = 58", modIndex is 14, so function is "hash(abc,100)"
				// and suffix is "100 = 58".
				String function=expression.substring(0,modIndex).trim();
				String suffix=expression.substring(modIndex+MOD.length()).trim();
				parseFunction(function,hash);
				parseSuffix(suffix,hash);
			}
		}catch(Exception e){
			throw new ExpressionFunctionException("parse hash expression failed.",e);
		}
		
		return result;
	}
	
	private void parseFunction(String function,HashCriterion hash) throws JSQLParserException
	{
		CCJSqlParserManager parserManager=new CCJSqlParserManager();
		// Wrapping the text in a select lets JSqlParser parse it, and only the first select item
		// is used.
		String sql="select "+function+" from PlaceHolder";
		Select select=(Select)parserManager.parse(new StringReader(sql));
		PlainSelect body=(PlainSelect)select.getSelectBody();
		List<SelectItem> selectItems=body.getSelectItems();
		SelectItem item=selectItems.get(0);
		SelectExpressionItem expressItem=(SelectExpressionItem)item;
		Expression ex=expressItem.getExpression();
		doParseFunction(ex,null);
		
		hash.setFunctionChain(createFunctionChain());
	}
	
	private FunctionChain createFunctionChain(){
		FunctionChain chain= new DefaultFunctionChain();
		// Popping reverses the push order: for "abs(hash(abc,100))", abs is pushed before hash, so
		// the chain runs hash first and abs receives its result as the value. Popping also empties
		// the stack for the next parse.
		while(!funcStack.empty()){
			FunctionWrapper fw=funcStack.pop();
			chain.addFunction(fw);
		}
		
		return chain;
	}
	
	private void doParseFunction(Expression ex,FunctionWrapper funcWrapper)
	{
		if(ex instanceof Function){
			Function fun=(Function)ex;
			String funName=fun.getName();
			ExpressionFunction f=(ExpressionFunction)FunctionRegistry.getFunction("expressionFunctions", funName);
			FunctionWrapper fw=new DefaultFunctionWrapper(f);
			// The wrapper is pushed before its arguments are walked, so nested functions sit above
			// it on the stack.
			funcStack.push(fw);
			ExpressionList exList=fun.getParameters();
			if(exList!=null)
			{
				List<Expression> expresses=exList.getExpressions();
				for(int i=0;i<expresses.size();i++)
				{
					Expression exp=expresses.get(i);
					doParseFunction(exp,fw);
				}
			}
		}else if(ex instanceof Column){
			Column c=(Column)ex;
			String cName=c.getColumnName();
			// A column inside a function becomes a parameter of that function's own wrapper.
			if(funcWrapper!=null)//在函数下，作为函数的参数
			{
				funcWrapper.addParameter(cName);
			}
			else//column作为function
			{
				// A bare column becomes a Raw wrapper that returns the value of that column.
				ExpressionFunction f=(ExpressionFunction)FunctionRegistry.getRawFunction();
				FunctionWrapper fw=new DefaultFunctionWrapper(f);
				fw.addParameter(cName);
				funcStack.push(fw);
			}
		}else if(ex instanceof LongValue){
			LongValue lv=(LongValue)ex;
			if(funcWrapper!=null)//在函数下，作为函数的参数
			{
				// A literal argument becomes the factor of its wrapper and replaces the incoming
				// value; with several literals the last one wins. Literals outside a function are
				// ignored.
				funcWrapper.setFactor(lv.getValue());
			}
		}else if(ex instanceof StringValue){
			StringValue sv=(StringValue)ex;
			if(funcWrapper!=null)//在函数下，作为函数的参数
			{
				funcWrapper.setFactor(sv.getValue());
			}
		}
	}
	
	private void parseSuffix(String suffix,HashCriterion hash)
	{
		int equal=suffix.indexOf(EQUAL);
		String factor=suffix.substring(0, equal).trim();
		int ifactor=Integer.parseInt(factor);
		String modValue=suffix.substring(equal+EQUAL.length()).trim();
		int imodValue=Integer.parseInt(modValue);
		// For example, "100 = 58" gives factor 100 and value 58; the value must lie from 0 to the
		// factor inclusive.
		if(imodValue>=0&&imodValue<=ifactor){
			hash.setFactor(ifactor);
			hash.setModValue(imodValue);
		}else{
			throw new ExpressionFunctionException("mod value is not correct.");
		}
	}
}

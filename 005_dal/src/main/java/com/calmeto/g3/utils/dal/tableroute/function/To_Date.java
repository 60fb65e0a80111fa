/*
 * Parses funcParameter as "yyyy-MM-dd HH:mm:ss" into a Date and ignores the collected values; text
 * that fails to parse raises ExpressionFunctionException carrying that text.
 */
package com.calmeto.g3.utils.dal.tableroute.function;

import com.calmeto.g3.utils.dal.exception.ExpressionFunctionException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 日期转化
 * 
 *
 */
public class To_Date implements ExpressionFunction {

	public Object func(List<Object> values, Object funcParameter) 
	{
		Date date=null;
		// A fresh format per call keeps the mutable state of SimpleDateFormat unshared.
		DateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try{
			date=format.parse(funcParameter.toString());
		}catch(ParseException e){
		   throw new ExpressionFunctionException("parse date failed. dateStr: "+funcParameter.toString(),e);
		}
		
		return date;
	}

}

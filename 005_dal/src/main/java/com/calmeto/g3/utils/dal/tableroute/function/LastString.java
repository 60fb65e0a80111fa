package com.calmeto.g3.utils.dal.tableroute.function;

import com.calmeto.g3.utils.common.StringUtils;

import java.util.List;

/**
 * 
 * 取value的后几位
 *
 */
public class LastString implements ExpressionFunction {

	public Object func(List<Object> values, Object funcParameter) {
		
		Object pValue=values.get(0);
		if(pValue==null)
			return null;
		
		String paramValue=pValue.toString();
		// Keeps the last N characters, where N is funcParameter. "12345678" with 3 gives "678"; a
		// value shorter than N is kept whole. values must not be empty.
		if(StringUtils.isNumericSpace(funcParameter.toString()))
			paramValue=paramValue.substring(Math.max(0,paramValue.length()-Integer.parseInt(funcParameter.toString())),paramValue.length());
		
		return paramValue;

	}
}

/*
 * Takes the hashCode of the first collected value modulo the factor parsed from funcParameter.
 * Text that isNumeric accepts is read as a Long first, so "12345" with 100 gives 12345 % 100 = 45.
 */
package com.calmeto.g3.utils.dal.tableroute.function;

import com.calmeto.g3.utils.common.StringUtils;

import java.util.List;

/**
 * hash
 * @see java.lang.String#hashCode()
 */

public class Hash implements ExpressionFunction {

	public Object func(List<Object> values, Object funcParameter) {
		// An empty list returns funcParameter unchanged, and a null first value returns null.
		if( values.size() > 0 ){
			long factor=-1;
			Object paramValue=values.get(0);
			if( paramValue == null ){
					return paramValue;
			}
			if (StringUtils.isNumericSpace(funcParameter.toString()))
				factor=Long.parseLong(funcParameter.toString());
			if (StringUtils.isNotEmpty(paramValue.toString()) && StringUtils.isNumeric(paramValue.toString()))
				paramValue=Long.parseLong(paramValue.toString());
			
			return paramValue.hashCode()%factor ;
		}
		
		return funcParameter ;
	}

}

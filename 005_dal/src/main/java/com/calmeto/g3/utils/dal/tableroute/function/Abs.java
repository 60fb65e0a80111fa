/*
 * Returns the absolute value of funcParameter read as a long and ignores the collected values;
 * when isNumericSpace rejects the text, it returns -1.
 */
package com.calmeto.g3.utils.dal.tableroute.function;

import com.calmeto.g3.utils.common.StringUtils;

import java.util.List;

/**
 * 取绝对值函数
 * 
 *
 */
public class Abs implements ExpressionFunction{

	public Object func(List<Object> values, Object funcParameter) {
		long value=-1;
		if(StringUtils.isNumericSpace(funcParameter.toString())){
			value=Long.parseLong(funcParameter.toString());
			value=Math.abs(value);
		}

		return value;
	}


}

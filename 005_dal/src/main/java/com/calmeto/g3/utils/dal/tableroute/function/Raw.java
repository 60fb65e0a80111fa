/*
 * Passes the first collected value through unchanged and ignores funcParameter.
 */
package com.calmeto.g3.utils.dal.tableroute.function;

import java.util.List;

public class Raw implements ExpressionFunction {

	public Object func(List<Object> values, Object funcParameter) {
		return values.get(0);
	}

}

/*
 * Sums a list of values as doubles through Commons Math's DefaultTransformer and returns the boxed
 * total. An empty list gives 0.0.
 */
package com.calmeto.g3.utils.dal.tableroute.sql.function;

import java.util.List;

import org.apache.commons.math.MathException;
import org.apache.commons.math.util.DefaultTransformer;
import org.apache.commons.math.util.NumberTransformer;

public class SqlSum implements SqlFunction {

	/**
	 * @see SqlFunction#doFunc(List)
	 */
	@Override
	public Object doFunc(List<Object> fcValueList) {
		NumberTransformer transformer = new DefaultTransformer();
		double sum = 0d;
		for(int i=0;i<fcValueList.size();i++){
			Object fcValue = fcValueList.get(i);
			try {
				double fv = transformer.transform(fcValue);
				sum += fv;
			} catch (MathException e) {
				e.printStackTrace();
			}
		}
		return sum;
	}

}

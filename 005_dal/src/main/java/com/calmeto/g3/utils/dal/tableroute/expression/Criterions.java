/*
 * Builds a criterion by reflection and wraps it in a CriterionExpression: BetweenAndCriterion gets
 * both bounds and the parameter name, any other class gets only left and the name, so right is
 * ignored there.
 */
package com.calmeto.g3.utils.dal.tableroute.expression;

import com.calmeto.g3.utils.dal.support.ObjectInstancer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Criterion工厂
 *
 */
@SuppressWarnings("rawtypes")
public class Criterions {
	/**
	 * 返回指定的{@link CriterionExpression}
	 * @param clazz criterion类型，predicate
	 * @param left 左侧表达式，比较值
	 * @param right 右侧表达式，比较值
	 * @return
	 */
	public static CriterionExpression createCriterion(Class clazz, Comparable left, Comparable right, String parameter) {
		if (BetweenAndCriterion.class.equals(clazz)) {
			
			List<Object> parameters = new ArrayList<Object>();
			List<Class> paramTypes = new ArrayList<Class>();
			
			parameters.add(left);
			paramTypes.add(Comparable.class);
			
			parameters.add(right);
			paramTypes.add(Comparable.class);
			
			parameters.add(parameter);
			// The listed types must match the constructors shown, Comparable for each bound and
			// String for the name; a null parameter fails here on getClass.
			paramTypes.add(parameter.getClass());
			
			Criterion c = (Criterion) ObjectInstancer.newInstance(clazz, paramTypes, parameters, false);
			CriterionExpression ce = new CriterionExpression(c);
			if (left instanceof Date) { //只有between&and criterion才可能是日期类型
				// This flag is what TableRuleThread's isDateRangeRule checks, so only ranges with
				// a Date lower bound are maintained.
				ce.setDateType(true);
			}
			
			return ce;
			
		} else {
			List<Object> parameters = new ArrayList<Object>();
			List<Class> paramTypes = new ArrayList<Class>();
			
			parameters.add(left);
			paramTypes.add(Comparable.class);
			
			parameters.add(parameter);
			paramTypes.add(parameter.getClass());
			
			Criterion c = (Criterion) ObjectInstancer.newInstance(clazz, paramTypes, parameters, false);
			return new CriterionExpression(c);
		}
	}
	
}

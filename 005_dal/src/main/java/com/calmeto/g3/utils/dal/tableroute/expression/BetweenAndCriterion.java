/*
 * Passes when the parameter value lies in the inclusive range from between to and, after the value
 * is converted to the class of between; with Integer bounds 10 and 20, values 10 and 20 pass and
 * 21 fails.
 */
package com.calmeto.g3.utils.dal.tableroute.expression;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.dal.support.TypeUtil;

/**
 * 表达式运行左侧为参数。 where ≥between and ≤ and
 * 左右两边为包含关系（among）
 *
 */
@SuppressWarnings("rawtypes")
public class BetweenAndCriterion extends SimpleCriterion {
	private final static Logger logger = LoggerFactory.getLogger(BetweenAndCriterion.class);

    private Comparable between;
	private Comparable and;

	public BetweenAndCriterion(Comparable between, Comparable and, String parameter) {
		super(parameter, null, null);
		this.between = between;
		this.and = and;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean doEvaluate(Comparable value) {
		try {
			Object convertedValue = TypeUtil.getObject(between.getClass(), value);
			if(!(convertedValue instanceof Comparable))
				return false;
			
			Comparable v = (Comparable) convertedValue;
			
			int bwValue = v.compareTo(between);
			int andValue = v.compareTo(and);

			if (bwValue >= 0 && andValue <= 0) {
				return true;
			}
			return false;
		} catch(Throwable throwable) {
			logger.warn("between[ " + between + "]...and[ " + and + " ] can not transform to Comparable type or classOfValue[ " + value.getClass() + " ] is not transform to classOfBetween[ " + between.getClass() + " ].");
			return false;
		}	
	}
	
	@Override
    public Comparable getTarget() {
        return this.between;
    }
	
	/**
	 * Upper bound of the range; TableRuleThread reads it with getTarget to shift a date range by a
	 * month.
	 */
	public Comparable getAnd() {
		return this.and;
	}
}

/*
 * Passes when the parameter value is at most target, after target is converted to the value's
 * class; with target 5, values 4 and 5 pass and 6 fails.
 */
package com.calmeto.g3.utils.dal.tableroute.expression;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.dal.support.TypeUtil;

/**
 * （小于等于）表达式
 *
 */
public class LessThanEqualsToCriterion extends ArithmeticCriterion {	
	private final static Logger logger = LoggerFactory.getLogger(EqualToCriterion.class);

    public LessThanEqualsToCriterion(Comparable target, String parameter) {
        super(target, parameter);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean doEvaluate(Comparable value) {
    	// Conversion goes toward the value's class, the reverse of BetweenAndCriterion, which
    	// converts the value to its bound's class.
    	Object convertedTarget = TypeUtil.getObject(value.getClass(), target);
    	if (convertedTarget instanceof Comparable) {
    		Comparable comparableTarget = (Comparable)convertedTarget;
    		
    		int comparedResult = value.compareTo(comparableTarget);
    		if (comparedResult <= 0)
    			return true;
    		else
    			return false;
    	}
    	
    	logger.warn("target[ " + target +"], can not transform to Comparable type");
        return false;
    }

}

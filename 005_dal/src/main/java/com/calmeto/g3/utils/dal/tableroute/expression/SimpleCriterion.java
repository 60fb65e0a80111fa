/*
 * Template for criteria that test one parameter: evaluate looks the value up by name and hands it
 * to the subclass's doEvaluate only when it is present and Comparable, so a missing, null or
 * non-Comparable value never matches.
 */
package com.calmeto.g3.utils.dal.tableroute.expression;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.dal.tableroute.Parameter;

import java.util.List;

/**
 * 表达式运行规则是由一侧表达式（选取参数）左侧表达式（目标值）组成
 * <p> eg: where=parameter
 *
 */
public abstract class SimpleCriterion extends AbstractCriterion {
    
    private static Logger logger = LoggerFactory.getLogger(SimpleCriterion.class);
    
    public SimpleCriterion(String parameter, Criterion leftCriterion, Criterion rightCriterion) {
        super(parameter, leftCriterion, rightCriterion);
     }

    /**
     * 通过获取相关参数的值进行规则运算，返回运算结果
     */
	@Override
	public boolean evaluate(List<Parameter> params) {	    
		Object value = this.getParameterValue(params);
        if (value == null)
    		return false;
    	
    	if (value instanceof Comparable) {
    		Comparable v = (Comparable)value;
            return doEvaluate(v);
    	}
    	
    	// A value that is not Comparable is logged and counted as no match, so doEvaluate never
    	// receives it.
    	logger.warn("value[ " + value +"], can not transform to Comparable type");
        return false;
	}
	
	/**
     * 运算方法，有相应的类实现分别处理
     * @param value
     * @return
     */
    protected abstract boolean doEvaluate(Comparable value);
}

/*
 * Base for single-bound comparisons: keeps the target that subclasses compare the looked-up
 * parameter value against, with no child criteria.
 */
package com.calmeto.g3.utils.dal.tableroute.expression;

/**
 * 表达式运行左侧为参数。
 * <p> eg: where=26800
 *
 */
public abstract class ArithmeticCriterion extends SimpleCriterion {
    
    protected Comparable target;
    
    public ArithmeticCriterion(Comparable target, String parameter) {
        super(parameter, null, null);
        this.target = target;
    }
     
    @Override
    public Comparable getTarget() {
        return this.target;
    }
}

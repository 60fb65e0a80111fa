/*
 * Orders rules ascending by the natural ordering of their criterion target. The targets must be
 * comparable with each other, otherwise compareTo throws ClassCastException. A null target on the
 * first rule throws NullPointerException.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.tableroute.Rule;

import java.util.Comparator;

/**
 * 
 * 按路由规则结果支持正序结果集进行排序比较
 */
public class AscOrderRuleComparator implements Comparator<Rule>{
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public int compare(Rule o1, Rule o2) {
        
        Comparable c1 = o1.getExpression().getCriterion().getTarget();
        Comparable c2 = o2.getExpression().getCriterion().getTarget();
        
        return c1.compareTo(c2);
    }

}

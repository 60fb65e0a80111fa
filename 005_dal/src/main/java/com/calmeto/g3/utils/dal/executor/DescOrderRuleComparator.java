package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.tableroute.Rule;

import java.util.Comparator;

/**
 * 按路由规则结果支持倒序结果集进行排序比较
 */
public class DescOrderRuleComparator implements Comparator<Rule>{
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public int compare(Rule o1, Rule o2) {
        
        Comparable c1 = o1.getExpression().getCriterion().getTarget();
        Comparable c2 = o2.getExpression().getCriterion().getTarget();
        
        // The operands are swapped, which reverses natural order and gives a descending sort by
        // target.
        return c2.compareTo(c1);
    }


}

/*
 * Fixed set of five routing-outcome constants, compared by integer code rather than identity. The
 * query methods group the codes: 3 and 4 count as multiple rules, 1 and 5 as no table rule or a
 * single rule, and 2 as a table rule with no match. The private constructor keeps the set closed.
 */
package com.calmeto.g3.utils.dal.tableroute;

public class TableRouteResultType {
    public static final TableRouteResultType NO_TABLE_RULE = new TableRouteResultType(1);
    public static final TableRouteResultType HAS_TABLE_RULE_BUT_NO_MATCH = new TableRouteResultType(2);
    public static final TableRouteResultType MULTI_RULE_WITH_NO_MATCH_RULE = new TableRouteResultType(3);
    public static final TableRouteResultType MULTI_RULE_WITH_MATCH_RULE = new TableRouteResultType(4);
    public static final TableRouteResultType SINGLE_RULE = new TableRouteResultType(5);
    
    private int code;
    
    private TableRouteResultType(int code) {
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }
    
    /**
     * Same test as hasMultipleRules: true for codes 3 and 4.
     */
    public boolean isMultiRules() {
        if  ( (MULTI_RULE_WITH_NO_MATCH_RULE.getCode() == this.getCode()) || 
              (MULTI_RULE_WITH_MATCH_RULE.getCode() == this.getCode()) ) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Code 2, set for imperative statements whose table rule matched no rule.
     */
    public boolean hasTableRuleButNoMatchRules() {
        if (HAS_TABLE_RULE_BUT_NO_MATCH.getCode() == this.getCode()) {
            return true;
        }
        
        return false;
    }
    
    public boolean hasNoTableRuleOrSingleRule() {
        if ( (NO_TABLE_RULE.getCode() == this.getCode()) || 
             (SINGLE_RULE.getCode() == this.getCode()) ) {
            return true;
        }
        
        return false;
    }
    
    public boolean hasMultipleRules() {
        if  ( (MULTI_RULE_WITH_NO_MATCH_RULE.getCode() == this.getCode()) || 
              (MULTI_RULE_WITH_MATCH_RULE.getCode() == this.getCode()) ) {
            return true;
        }
        
        return false;
    }
    
    /**
     * True only for code 3, set when no rule matched and a non-imperative statement fell back to
     * all of a table rule's rules.
     */
    public boolean hasMultipleRulesFromNoMatchedRules() {
        if (MULTI_RULE_WITH_NO_MATCH_RULE.getCode() == this.getCode()) {
            return true;
        }
        
        return false;
    }
}

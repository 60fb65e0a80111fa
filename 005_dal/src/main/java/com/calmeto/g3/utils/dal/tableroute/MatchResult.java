/*
 * Holds two flags from matching a rule: whether its condition held and whether its column matched.
 * Both stay false until set.
 */
package com.calmeto.g3.utils.dal.tableroute;

public class MatchResult {
    private boolean isRuleMatched;  // 规则条件是否满足？
    private boolean isColumnMatched; // 列是否匹配

    public boolean isRuleMatched() {
        return isRuleMatched;
    }

    public void setRuleMatched(boolean isRuleMatched) {
        this.isRuleMatched = isRuleMatched;
    }

    public boolean isColumnMatched() {
        return isColumnMatched;
    }

    public void setColumnMatched(boolean isColumnMatched) {
        this.isColumnMatched = isColumnMatched;
    }

}

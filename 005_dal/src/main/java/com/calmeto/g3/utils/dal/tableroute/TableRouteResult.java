/*
 * Carries the outcome of routing one statement: the chosen rules, the parse result they came from,
 * a result type, and, for joins, a join rule holding the tables and split info. TableRouteService
 * fills it in. isMultiRules depends on the size of the rules list and isJoin on whether a join
 * rule is set.
 */
package com.calmeto.g3.utils.dal.tableroute;

import com.calmeto.g3.utils.dal.tableroute.sql.SqlParserResult;

import java.util.ArrayList;
import java.util.List;

public class TableRouteResult {
    /**
     * Starts empty, so isMultiRules is false before setRules; setRules may replace it with null,
     * which isMultiRules also handles.
     */
    private List<Rule> rules = new ArrayList<Rule>();
    private SqlParserResult sqlParserResult;
    private TableRouteResultType type;
    private JoinRouteRule joinRule;

    public void setType(TableRouteResultType type) {
        this.type = type;
    }

    public TableRouteResultType getType() {
        return type;
    }

    public boolean isMultiRules() {
        if ((rules != null) && (rules.size() > 1)) {
            return true;
        }
        return false;
    }

    public boolean isJoin() {
        if (joinRule != null) {
            return true;
        }
        return false;
    }

    public void setJoinRule(JoinRouteRule joinRule) {
        this.joinRule = joinRule;
    }

    public JoinRouteRule getJoinRouteRule() {
        return joinRule;
    }

    public List<Rule> getRules() {
        return this.rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public SqlParserResult getSqlParserResult() {
        return sqlParserResult;
    }

    public void setSqlParserResult(SqlParserResult sqlParserResult) {
        this.sqlParserResult = sqlParserResult;
    }
}

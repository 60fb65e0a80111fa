/*
 * Narrows and reorders the routed rules before a multi-table select. Rules before a configured
 * year range can be dropped. The rule whose criterion matches the current time becomes the pivot,
 * and the list is rebuilt from it toward the start or the end, depending on the select mode. The
 * new list replaces the route result's rules and is registered with the join route rule for joins.
 * It is then handed to the parent's multi-statement processing with a continue flag set for the
 * two NOSTOP modes.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.common.DateUtils;
import com.calmeto.g3.utils.dal.SelectMode;
import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.JoinRouteRule;
import com.calmeto.g3.utils.dal.tableroute.Parameter;
import com.calmeto.g3.utils.dal.tableroute.Rule;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;
import com.calmeto.g3.utils.dal.utils.ComparableUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 支持切面路由
 *
 */
public class PivotSelectMultiRuleHandler extends MultiTableRuleHandler {

    @Override
    protected Object getMultiStatementResult(DALConfiguration config, TableRouteResult routeResult, Object parameter,
            DALSessionRequest request, DefaultStatementMapper ms) {
        // 原始规则
        List<Rule> rules = routeResult.getRules();
        // One current time is used for both the range filter and the pivot search, so both see the
        // same moment.
        Date currentDate = new Date();
        // 起始查询时间根据拆分字段范围约束查询的起始表查询
        rules = filterRulesFromConstrains(currentDate, config, rules);
        // 切面生成新的规则
        rules = pivotRules(rules, currentDate, request.getSelectMode());
        // Rules are replaced before pivotForJoin, which reads them back from the route result.
        routeResult.setRules(rules);
        if (routeResult.isJoin()) {
            pivotForJoin(routeResult);
        }
        // isContinue is true only for PIVOT_LEFT_NOSTOP and PIVOT_RIGHT_NOSTOP.
        boolean isContinue = false;
        if (SelectMode.PIVOT_LEFT_NOSTOP.equals(request.getSelectMode()) || SelectMode.PIVOT_RIGHT_NOSTOP.equals(request.getSelectMode())) {
            isContinue = true;
        }
        return super.processMultiStatement(config, routeResult, parameter, request, ms, isContinue);
    }

    /**
     * <pre>生成新规则: 
     * 寻找到切面位置，按查询模式从切面向左或向右填充新规则，并继承旧规则的顺序。 
     * 注意：切面最终包含自已
     * </pre>
     * 
     * @return 新规则
     */
    protected List<Rule> pivotRules(List<Rule> rules, Date currentDate, SelectMode selectMode) {
        // With no matching rule (-1), the input list is returned as is. A pivot at index 0 yields
        // just that one rule in a left mode; a right mode still takes every rule from it on.
        List<Rule> result = rules;

        // 寻找到切面位置
        int pivot = getPivotIndex(rules, currentDate);
        if (pivot >= 0) {
            result = new ArrayList<Rule>();
            if (pivot == 0 && !SelectMode.PIVOT_RIGHT_NOSTOP.equals(selectMode) && !SelectMode.PIVOT_RIGHT_STOP.equals(selectMode)) {
                result.add(rules.get(pivot));
            } else {
                // Example: rules [r0, r1, r2, r3] with pivot 2 give [r2, r1, r0] in a left mode
                // and [r2, r3] in a right mode.
                if (SelectMode.PIVOT_LEFT_NOSTOP.equals(selectMode) || SelectMode.PIVOT_LEFT_STOP.equals(selectMode)) {
                    fillRulesFromLeft(result, pivot, rules);
                } else if (SelectMode.PIVOT_RIGHT_NOSTOP.equals(selectMode) || SelectMode.PIVOT_RIGHT_STOP.equals(selectMode)) {
                    fillRulesFromRight(result, pivot, rules);
                }
            }
        }
        return result;
    }

    /**
     * 过滤规则：
     * 若拆分字段设置范围查询表约束，则用设置的规则来过滤旧规则
     * 
     * @param rules 旧规则
     */
    private List<Rule> filterRulesFromConstrains(Date currentDate, DALConfiguration config, List<Rule> rules) {

        // Example: a limit of 2 puts the cutoff two years before now. Filtering happens only when
        // ComparableUtil.isBefore does not report the first rule's criterion target as before the
        // cutoff; the list then starts at the first rule matching the cutoff date.
        Integer splitKeyDateRangeLimit = config.getSplitKeyDateRangeLimit();
        if (splitKeyDateRangeLimit != null) {
            Date yearBefore = DateUtils.addYear(currentDate, -splitKeyDateRangeLimit);
            if (rules != null && rules.size() > 0) {
                Rule oldest = rules.get(0);
                Comparable comparable = oldest.getExpression().getCriterion().getTarget();
                if (!ComparableUtil.isBefore(comparable, yearBefore)) {
                    return getRealRules(rules, yearBefore);
                }
            }
        }
        return rules;
    }

    private List<Rule> getRealRules(List<Rule> rules, Date date) {
        List<Rule> results = rules;
        // limitRules中的最早表
        int index = getPivotIndex(rules, date);
        // With no rule matching the date, the input list is returned unchanged.
        if (index >= 0) {
            results = new ArrayList<Rule>();
            int size = rules.size();
            for (int i = index; i < size; i++) {
                results.add(rules.get(i));
            }
            return results;
        }
        return results;
    }
 
    private void fillRulesFromLeft(List<Rule> result, int pivot, List<Rule> oldRules) {
        // Walks backwards, so the result runs from the pivot down to the first rule.
        for (int i = pivot; i >= 0; i--) {
            Rule rule = oldRules.get(i);
            result.add(rule);
        }
    }

    private void fillRulesFromRight(List<Rule> result, int pivot, List<Rule> oldRules) {
        for (int i = pivot; i < oldRules.size(); i++) {
            Rule rule = oldRules.get(i);
            result.add(rule);
        }
    }

    private int getPivotIndex(List<Rule> rules, Date currentDate) {
        int result = -1;
        for (int i = 0; (i < rules.size()); i++) {
            Rule rule = rules.get(i);
            List<Parameter> params = new ArrayList<Parameter>();
            // Each rule is tested with one parameter, its first parameter name bound to the date;
            // the first rule whose criterion accepts it wins, otherwise -1. Every rule needs at
            // least one parameter.
            Parameter param = new Parameter(rule.getParameters().get(0), currentDate);
            params.add(param);
            if (rule.getExpression().getCriterion().evaluate(params)) {
                result = i;
                break;
            }
        }
        return result;
    }

    private void pivotForJoin(TableRouteResult routeResult) {
        List<Rule> rules = routeResult.getRules();
        Iterator<Rule> iter = rules.iterator() ;
        while (iter.hasNext()) {
            Rule rule = iter.next();
            JoinRouteRule joinRule = routeResult.getJoinRouteRule();
            // Registers each remaining rule's suffix and data source name with the join route
            // rule, in pivoted order.
            joinRule.addSplitInfo(rule.getSuffix(), rule.getDsName());
        }
    }
}

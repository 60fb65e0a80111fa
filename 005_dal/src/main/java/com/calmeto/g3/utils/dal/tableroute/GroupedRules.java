/*
 * Partitions a table's routing rules into groups sharing one parameter set and narrows them to the
 * rules a statement can hit. The constructor fills the map once. processMultiGroup then picks one
 * group, the one with most parameters when several exist. A between-and group is cut down using
 * the bound values found by the SQL parser, or else by values read from the parameter object. The
 * route result records whether no rule, one rule or several rules remain.
 */
package com.calmeto.g3.utils.dal.tableroute;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.support.ReflectionUtil;
import com.calmeto.g3.utils.dal.tableroute.expression.BetweenAndCriterion;
import com.calmeto.g3.utils.dal.tableroute.sql.ColumnValuePair;
import com.calmeto.g3.utils.dal.tableroute.sql.SqlParserResult;
import com.calmeto.g3.utils.dal.utils.ComparableUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * function 父类型rule的group集合,一组由相同的parameter组成
 * <p>
 * 
 */
public class GroupedRules {

    private static Logger                   logger = LoggerFactory.getLogger(GroupedRules.class);

    // groupKey-rules
    private Map<GroupKey, List<Rule>> map    = new HashMap<GroupKey, List<Rule>>();

    public GroupedRules(List<Rule> rules) {
        createGroupedRule(rules);
    }

    private void createGroupedRule(List<Rule> rules) {

        Iterator<Rule> iter = rules.iterator();

        while (iter.hasNext()) {
            Rule rule = iter.next();
            addRule(rule);
        }

    }

    private void addRule(Rule rule) {

        // The key object kept in the map comes from the first rule of each parameter set, so that
        // rule alone decides the group's between-and flag.
        GroupKey gk = new GroupKey(rule.getParameters());

        // between and key另处理
        if (rule.isBetweenAndExpression()) {
            gk.setBetweenAnd(true);
        }

        if (map.containsKey(gk)) {
            List<Rule> rules = map.get(gk);
            rules.add(rule);
        } else {
            List<Rule> rules = new ArrayList<Rule>();
            rules.add(rule);
            map.put(gk, rules);
        }

    }

    /**
     * True when rules use two or more distinct parameter sets.
     */
    public boolean isMultiGroup() {
        if (map.keySet().size() >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Flattens every group into one new list; group order follows HashMap iteration, not the order
     * rules were added.
     */
    public List<Rule> getRules() {

        List<Rule> rules = new ArrayList<Rule>();

        Iterator<Map.Entry<GroupKey, List<Rule>>> iter = map.entrySet().iterator();

        while (iter.hasNext()) {

            Map.Entry<GroupKey, List<Rule>> entry = iter.next();
            List<Rule> values = entry.getValue();
            rules.addAll(values);
        }

        return rules;
    }

    public List<Rule> processMultiGroup(DALConfiguration config, SqlParserResult parseResult,
                                                  DefaultStatementMapper ms, Object parameter, TableRouteResult routeResult,
                                                  DALSessionRequest request) {

        GroupKey key = null;
        if (isMultiGroup()) {
            logger.warn("there are multiple rules. may be exist conflict. please check rule configuration. so we will choose one that parameters size are max.");
            List<GroupKey> keys = new ArrayList<GroupKey>();
            Set<GroupKey> keySet = map.keySet();
            keys.addAll(keySet);
            // Sorting with GroupKey.compareTo puts the largest parameter set first; ties keep the
            // order the key set gave.
            Collections.sort(keys);
            key = keys.get(0);
        } else {
            // With a single group its only key is taken; index 0 is read directly, so the map must
            // hold at least one group.
            key = map.keySet().toArray(new GroupKey[] {})[0];
        }

        List<Rule> rules = map.get(key);

        // A group whose key is not between-and keeps every one of its rules.
        if (!key.isMultiValues()) { // 若是简单(确定值的匹配)
            processRuleResultType(rules, routeResult);
        } else { // 若是复杂(between and)场景
            rules = adjustRules(config, key, rules, parseResult, ms, parameter, request);
            processRuleResultType(rules, routeResult);
        }

        return rules;
    }

    private List<Rule> adjustRules(DALConfiguration config, GroupKey key, List<Rule> rules, SqlParserResult parseResult,
                                             DefaultStatementMapper ms, Object parameter, DALSessionRequest request) {
        List<Rule> resultRules = rules;
        if (key.isBetweenAnd()) {
            BetweenAndValuesResult valuesResult = getBetweenAndValues(parseResult, ms, parameter, resultRules.get(0));
            // If the SQL has a between-and clause on the key columns and bound values, the rules
            // covering that range are kept. If the clause has no values, the result is null when
            // request.isImperativeStatement() holds and the whole group otherwise. If there is no
            // clause, each rule is evaluated against the parameter object, and the whole group is
            // kept if none matches.
            if (valuesResult.isSqlIncludeBetweenAndClause()) {
                if (!valuesResult.isBetweenAndValuesEmpty()) { //若不为空
                    Range range = getBetweenAndRange(key, valuesResult.getValues(), rules, parseResult);
                    resultRules = getRealBetweenAndRules(range, rules);
                } else {
                    // 若为空,且keyvalue为null场景,可能是更新删除及插入类型sql,
                    if (request.isImperativeStatement()) {
                        resultRules = null;
                    }
                }
            } else {
                resultRules = getRuleWithSplitKeyNotInBetweenAndClauseOfSql(parseResult, ms, parameter, rules);
                if(resultRules.size() == 0){
                	resultRules = rules;
                }
            }
        }
        return resultRules;
    }

    private List<Rule> getRuleWithSplitKeyNotInBetweenAndClauseOfSql(SqlParserResult parseResult, DefaultStatementMapper ms,
                                                                              Object parameter, List<Rule> rules) {

        List<Rule> results = new ArrayList<Rule>();

        Rule rule = rules.get(0);
        List<Parameter> pList = new ArrayList<Parameter>();
        for (String p : rule.getParameters()) {
            String prop = ms.getProperty(p);
            // The column is turned into a property name through the statement mapper and then read
            // from the parameter object through getter chains.
            Object propValue = ReflectionUtil.getFieldValueWithChainByGetMethod(parameter, prop);
            Parameter param = new Parameter(p, propValue);
            pList.add(param);
        }

        for (Rule r : rules) {
            if (r.getExpression().getCriterion().evaluate(pList)) {
                results.add(r);
            }
        }

        return results;

    }

    private Range getBetweenAndRange(GroupKey key, List<Object> betweenAndValues, List<Rule> rules,
                                              SqlParserResult parseResult) {
        Range range = new Range();
        // One value gives a single-rule range, with start equal to end, at the first rule
        // accepting that value. With two or more values, the first sets the start and the second
        // sets the end.
        if (betweenAndValues.size() == 1) { // 若是等值between and范围
            Object value = betweenAndValues.get(0);
            range.start = getBetweenOrAndIndex(value, rules, key.getParameters());
            range.end = range.start;
        } else if (betweenAndValues.size() > 1) { // 存在范围
            range.start = getRangeStartIndex(betweenAndValues.get(0), rules, key.getParameters());
            range.end = getRangeEndIndex(betweenAndValues.get(1), rules, key.getParameters());
        }
        return range;
    }

    private int getRangeStartIndex(Object value, List<Rule> rules, List<String> columns) {
        // 规则集通常是有序的,所以判断该在哪条规则即可
        Comparable[] cArray = getFirstAndLastCriterionValue(rules);
        int startIndex = -1;
        // When ComparableUtil.isBefore holds for the first rule's target and the value, the range
        // starts at rule 0. When isAfter holds for the last rule's and value, start is -1, which
        // getRealBetweenAndRules turns into null. Otherwise the first rule accepting the value is
        // used.
        if (ComparableUtil.isBefore(cArray[0], value)) { // 对于开始值比第一条规则的开始值还小的情况
            startIndex = 0;
        } else if (ComparableUtil.isAfter(cArray[1], value)) { // 头都找不到,可能是错误配置,不应该出现,暂处理成这样
            startIndex = -1;
        } else {
            startIndex = getBetweenOrAndIndex(value, rules, columns);
        }

        return startIndex;
    }

    private int getRangeEndIndex(Object value, List<Rule> rules, List<String> columns) {

        Comparable[] cArray = getFirstAndLastCriterionValue(rules);
        int endIndex = -1;
        // Mirrors the start lookup: isBefore against the first target yields -1, and isAfter
        // against the last and value clamps the end to the last rule.
        if (ComparableUtil.isBefore(cArray[0], value)) { // 若产尾还找不到,好像说不过去
            endIndex = -1;
        } else if (ComparableUtil.isAfter(cArray[1], value)) { // 若>最后一条规则的
            endIndex = rules.size() - 1;
        } else {
            endIndex = getBetweenOrAndIndex(value, rules, columns);
        }
        return endIndex;

    }

    private Comparable[] getFirstAndLastCriterionValue(List<Rule> rules) {
        Comparable[] cArray = new Comparable[2];
        Rule firstRule = rules.get(0);
        Rule lastRule = rules.get(rules.size() - 1);
        // Every rule in the group is cast to BetweenAndCriterion, so a rule with any other
        // criterion throws ClassCastException here.
        BetweenAndCriterion firstCriterion = (BetweenAndCriterion) firstRule.getExpression().getCriterion();
        Comparable firstRuleTarget = firstCriterion.getTarget();
        BetweenAndCriterion lastCriterion = (BetweenAndCriterion) lastRule.getExpression().getCriterion();
        Comparable lastRuleTarget = lastCriterion.getAnd();

        cArray[0] = firstRuleTarget;
        cArray[1] = lastRuleTarget;
        return cArray;
    }

    private void processRuleResultType(List<Rule> rules, TableRouteResult routeResult) {
        // A null list is the no-match case, and two or more rules is a multi-rule match. One rule,
        // or an empty list, counts as SINGLE_RULE.
        if (rules == null) { // 有表,但无匹配规则的场景
            routeResult.setType(TableRouteResultType.HAS_TABLE_RULE_BUT_NO_MATCH);
        } else if (rules.size() >= 2) {
            routeResult.setType(TableRouteResultType.MULTI_RULE_WITH_MATCH_RULE);
        } else {
            routeResult.setType(TableRouteResultType.SINGLE_RULE);
        }
    }

    private List<Rule> getRealBetweenAndRules(Range range, List<Rule> rules) {

        // Bounds are inclusive, so start 1 and end 3 keep rules 1, 2 and 3. Either bound at -1
        // returns null, and a start after the end returns an empty list.
        if (range.start >= 0 && range.end >= 0) {
            List<Rule> results = new ArrayList<Rule>();
            for (int index = range.start; index <= range.end; index++) {
                Rule rule = rules.get(index);
                results.add(rule);
            }
            return results;
        }

        return null;
    }

    private BetweenAndValuesResult getBetweenAndValues(SqlParserResult parseResult, DefaultStatementMapper ms,
                                                                Object parameter, Rule rule) {

        BetweenAndValuesResult valuesResult = new BetweenAndValuesResult();
        List<ColumnValuePair> pairs = parseResult.getPairs();

        for (int index = 0; index < pairs.size(); index++) {
            ColumnValuePair pair = pairs.get(index);
            List<String> parameters = rule.getParameters();
            // Column names are upper-cased before lookup, so rule parameters must be stored in
            // upper case. Each matching pair overwrites the clause flag, so the last one decides.
            // Values are appended in pair order, which is how the range code gets the start before
            // the end.
            if (parameters.contains(pair.getColumnName().toUpperCase())) { // 获取parseResult中between values,好像一定有值
                valuesResult.setSqlIncludeBetweenAndClause(pair.isBetweenAndExpress());
                valuesResult.addValue(pair.getColumnValue());
            }
        }

        return valuesResult;
    }

    private int getBetweenOrAndIndex(Object value, List<Rule> rules, List<String> columns) {
        int result = -1;

        // The same value is bound to every key column. The first rule in list order whose
        // criterion accepts it wins, and -1 is returned if none does.
        List<Parameter> parameters = createParameterList(columns, value);
        for (int index = 0; index < rules.size(); index++) {
            Rule rule = rules.get(index);
            // 通过一个参数是否满足规则来判断的
            if (rule.getExpression().getCriterion().evaluate(parameters)) {
                result = index;
                break;
            }
        }
        return result;

    }

    private List<Parameter> createParameterList(List<String> columns, Object value) {
        List<Parameter> params = new ArrayList<Parameter>();

        for (int index = 0; index < columns.size(); index++) {
            String column = columns.get(index);
            Parameter param = new Parameter(column, value);
            params.add(param);
        }

        return params;
    }

    class Range {
        /**
         * -1 marks a bound that was not found.
         */
        public int start = -1;
        public int end   = -1;

        /**
         * Zero when start equals end, as for a single-value range.
         */
        public int diff() {
            return end - start;
        }

    }

}

/*
 * Builds SQL text for table routing: date-range clauses of the form "column between
 * to_date('start') and to_date('end')", zero-padded table suffixes, and the next numbered rule
 * name. A simple-style rule applies the caller's dates to each parameter it names. A normal-style
 * rule has its two dates read back out of its raw expression and shifted forward one month.
 */
package com.calmeto.g3.utils.dal.tableroute;

import com.calmeto.g3.utils.common.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExpressionBuilder {

    /**
     * Normal-style rules ignore s and e and take both bounds from their raw expression instead.
     */
    public static String buildDateRangeExpression(Rule rule, Date s, Date e) {
        if (RuleStyle.Normal.equals(rule.getStyle())) { // 普通表达式处理
            return buildDateRangeExpressionForNormalStyle(rule);
        } else { // 简单表达式处理
            return buildDateRangeExpressionForSimpleStyle(rule, s, e);
        }
    }

    private static String buildDateRangeExpressionForSimpleStyle(Rule rule, Date s, Date e) {
        String expression = "";
        // One parameter yields one clause, and two are joined by the rule's AND/OR relation: raw
        // "A,B" with AND gives "A between ... AND B between ...". Three or more parameters yield
        // an empty string.
        String[] pList = rule.getRawParameters().split(",");
        if (pList != null && pList.length == 2) {
            expression = doBuildDateRangeExpression(pList[0], s, e);
            if (ParameterRelation.AND.equals(rule.getPRelation())) {
                expression += " AND ";
            } else if (ParameterRelation.OR.equals(rule.getPRelation())) {
                expression += " OR ";
            }
            expression += doBuildDateRangeExpression(pList[1], s, e);
        } else if (pList != null && pList.length == 1) {
            expression = doBuildDateRangeExpression(pList[0], s, e);
        }
        return expression;
    }

    public static String buildDateRangeExpressionForNormalStyle(Rule rule) {
        String expression = rule.getRawExpression();
        // The keyword search is case-sensitive, so the raw expression must use lowercase "between"
        // and "and". The start text lies between the two keywords and the end text after "and",
        // each holding its date inside "('" and "')".
        int betweenIndex = expression.indexOf("between");
        int andIndex = expression.indexOf("and");

        String mid = expression.substring(betweenIndex + 7, andIndex);
        String startDate = parseDate(mid);
        String end = expression.substring(andIndex + 3);
        String endDate = parseDate(end);
        try {
            Date s = DateUtils.parseDate(startDate, "yyyy-MM-dd hh:mm:ss");
            Date e = DateUtils.parseDate(endDate, "yyyy-MM-dd hh:mm:ss");
            // 日期加一个月
            s = DateUtils.addMonths(s, 1);
            e = DateUtils.addMonths(e, 1);
            // The rule name, not the column text of the raw expression, becomes the column of the
            // rebuilt clause.
            expression = doBuildDateRangeExpression(rule.getName(), s, e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        return expression;
    }

    private static String parseDate(String str) {
        int left = str.indexOf("('");
        int right = str.indexOf("')");
        return str.substring(left + 2, right);
    }

    private static String doBuildDateRangeExpression(String param, Date s, Date e) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDate = format.format(s);
        String endDate = format.format(e);
        // The output keeps a trailing space after the closing parenthesis.
        return param + " between to_date('" + startDate + "') and to_date('" + endDate + "') ";
    }

    public static String buildTableSuffixExpression(String name, String suffixStartValue, Integer num) {

        // A null num returns suffixStartValue untouched, without the padding applied below.
        if (num == null) {
            return suffixStartValue;
        }

        String result = "_";

        int index = suffixStartValue.indexOf("_");

        // The digits after the first underscore are parsed; with no underscore indexOf returns -1
        // and the whole string is parsed. For "_005" and num 7 the sum is 12, giving "_012".
        String value = suffixStartValue.substring(index + 1);
        int v = Integer.parseInt(value);

        v += num;

        // Only sums from 1 to 99 are accepted, so a zero or negative sum also throws.
        if (v > 0 && v <= 9) {
            result += "00" + v;
        } else if (v >= 10 && v <= 99) {
            result += "0" + v;
        } else {
            throw new RuntimeException("rule[ " + name + "] suffixStart tag value is over limit. system default support up to 99");
        }

        return result;

    }

    public static String buildRuleNameExpression(String lastRuleName) {

        // "R_4" becomes "R_5" and "R" becomes "R_0"; a non-numeric part after the last underscore
        // throws NumberFormatException.
        int index = lastRuleName.lastIndexOf("_");

        String name = "";
        if (index >= 0) {
            String prefix = lastRuleName.substring(0, index);
            String suffix = lastRuleName.substring(index + 1);
            int s = Integer.parseInt(suffix);
            s++;
            name = prefix + "_" + String.valueOf(s);
        } else {
            name = lastRuleName + "_0";
        }

        return name;
    }

}

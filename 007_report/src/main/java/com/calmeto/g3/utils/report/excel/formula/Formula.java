/*
 * Parses a ${NAME} template tag into a spreadsheet function and renders it as a column range
 * formula such as SUM(B2:B9). The constructor strips the tag wrapper and decides once whether the
 * name is a FormulaSupport constant. cellFlag and the statistics rows must be set before
 * toFormula, which returns null for unsupported names.
 */
package com.calmeto.g3.utils.report.excel.formula;

import com.calmeto.g3.utils.report.utils.StringUtils;

import java.util.regex.Pattern;

public class Formula {
    /**
     * Only upper-case ASCII letters between ${ and } match, e.g. ${SUM}; ${sum} or ${ SUM } do
     * not.
     */
    public static final String FORMULA_PATTERN = "^\\$\\{[A-Z]+\\}$";

    private String function;
    private String cellFlag;

    // 统计行开始
    private int statisticsRowStart;

    // 统计行结束
    private int statisticsRowEnd;

    /**
     * Computed only in the constructor; setFunction does not update it.
     */
    private boolean supportFormula;
    
    public Formula(String expression) {
        if (isFormulaTag(expression)) {
            // Drops the leading ${ and the trailing }, so ${SUM} becomes SUM.
            this.function = expression.substring(2, expression.length() - 1);
            this.supportFormula = isSupport();
        } else {
            throw new RuntimeException(new StringBuilder("formula {} ").append(expression).append(" is not support.")
                    .toString());
        }
    }

    public static boolean isFormulaTag(String expression) {
        // A null expression makes Pattern.matches throw NullPointerException.
        return Pattern.matches(FORMULA_PATTERN, expression);
    }
    
    public boolean isSupportFormula(){
        return supportFormula;
    }

    private boolean isSupport() {
        if (StringUtils.isEmpty(function)) {
            return false;
        }
        FormulaSupport result = null;
        try {
            // valueOf throws IllegalArgumentException for unknown names; it is swallowed, so the
            // result stays null and the method returns false.
            result = FormulaSupport.valueOf(function.toUpperCase());
        } catch (Exception e) {
        }
        return result != null;
    }

    public String toFormula() {
        if (supportFormula) {
            StringBuilder formulaBuilder = new StringBuilder();
            // With function SUM, cellFlag B and rows 2 and 9, this builds SUM(B2:B9).
            formulaBuilder.append(function).append("(").append(cellFlag).append(statisticsRowStart).append(":")
                    .append(cellFlag).append(statisticsRowEnd).append(")");
            return formulaBuilder.toString();
        } else {
            return null;
        }
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getCellFlag() {
        return cellFlag;
    }

    public void setCellFlag(String cellFlag) {
        this.cellFlag = cellFlag;
    }

    public int getStatisticsRowStart() {
        return statisticsRowStart;
    }

    public void setStatisticsRowStart(int statisticsRowStart) {
        this.statisticsRowStart = statisticsRowStart;
    }

    public int getStatisticsRowEnd() {
        return statisticsRowEnd;
    }

    public void setStatisticsRowEnd(int statisticsRowEnd) {
        this.statisticsRowEnd = statisticsRowEnd;
    }
    
    public static void main(String[] args) {
        String expression = "${SUM}";
        System.out.println(isFormulaTag(expression));
    }
}

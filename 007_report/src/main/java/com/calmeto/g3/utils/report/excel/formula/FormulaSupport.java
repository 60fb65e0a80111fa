/*
 * Function names Formula accepts, matched by enum constant name.
 */
package com.calmeto.g3.utils.report.excel.formula;

public enum FormulaSupport {
    SUM,AVERAGE,MAX,MIN
}

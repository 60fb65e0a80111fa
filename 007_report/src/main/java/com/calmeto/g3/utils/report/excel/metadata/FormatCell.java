package com.calmeto.g3.utils.report.excel.metadata;

import java.io.Serializable;

import org.apache.poi.ss.usermodel.CellStyle;
import org.mvel2.templates.CompiledTemplate;

/**
 * 需要格式化的单元格
 */
public class FormatCell {
    /**
     * 单元格原始样式
     */
    private CellStyle cellStyle;
    /**
     * 单元格原始类型
     */
    private int cellType;
    /**
     * 单元格表达式
     */
    private String expression;
    /**
     * 预编译表达式(MVEL表达式)
     */
    private Serializable compiledExpression;

    /**
     * 预编译模板(MVEL模板)
     */
    private CompiledTemplate compiledTemplate;
    /**
     * Defaults to false until setTempating is called.
     */
    private boolean tempating = false;

    /**
     * @return the cellStyle
     */
    public CellStyle getCellStyle() {
        // The style stored here is reapplied as is by whoever reads it.
        return cellStyle;
    }

    /**
     * @param cellStyle
     *            the cellStyle to set
     */
    public void setCellStyle(CellStyle cellStyle) {
        this.cellStyle = cellStyle;
    }

    /**
     * @return the cellType
     */
    public int getCellType() {
        return cellType;
    }

    /**
     * @param cellType
     *            the cellType to set
     */
    public void setCellType(int cellType) {
        // Stored as a raw int with no range check.
        this.cellType = cellType;
    }

    /**
     * @return the expression
     */
    public String getExpression() {
        return expression;
    }

    /**
     * @param expression
     *            the expression to set
     */
    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * @return the compiledExpression
     */
    public Serializable getCompiledExpression() {
        return compiledExpression;
    }

    /**
     * @param compiledExpression
     *            the compiledExpression to set
     */
    public void setCompiledExpression(Serializable compiledExpression) {
        // Held as Serializable so any MVEL compiled form fits.
        this.compiledExpression = compiledExpression;
    }

    /**
     * @return the compiledTemplate
     */
    public CompiledTemplate getCompiledTemplate() {
        return compiledTemplate;
    }

    /**
     * @param compiledTemplate the compiledTemplate to set
     */
    public void setCompiledTemplate(CompiledTemplate compiledTemplate) {
        this.compiledTemplate = compiledTemplate;
    }

    /**
     * @return the tempating
     */
    public boolean isTempating() {
        return tempating;
    }

    /**
     * @param tempating the tempating to set
     */
    public void setTempating(boolean tempating) {
        this.tempating = tempating;
    }
}

/*
 * Holds one parsed condition: the column name and prefix, the value, and the operator as an
 * expression class. When the value came from a ? marker, it also holds that marker's 1-based
 * number and property name. The SQL parser fills it, and readers use its plain getters and
 * setters.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

import net.sf.jsqlparser.expression.operators.relational.Between;

public class ColumnValuePair {

    /**
     * The JSqlParser expression class of the operator, such as EqualsTo or Between; null when
     * never set.
     */
    private Class expressType;

    /**
     * Stays 0 unless the value came from a marker, since the parser numbers markers from 1.
     */
    private int placeHolderIndex;

    private boolean isPlaceHolder;

    private String columnPrefix;

    private String columnName;

    /**
     * A literal, a function result or a property value; null when the right side was a column or
     * an unhandled expression.
     */
    private Object columnValue;

    private String placeHolderPropertyName;

    public String getPlaceHolderPropertyName() {
        return placeHolderPropertyName;
    }

    public void setPlaceHolderPropertyName(String placeHolderPropertyName) {
        this.placeHolderPropertyName = placeHolderPropertyName;
    }

    public boolean isBetweenAndExpress() {
        // This is an exact class match, so only the pairs built from a BETWEEN bound report true.
        if (expressType != null && expressType.equals(Between.class)) {
            return true;
        }
        return false;
    }

    public String getColumnPrefix() {
        return columnPrefix;
    }

    public void setColumnPrefix(String columnPrefix) {
        this.columnPrefix = columnPrefix;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Object getColumnValue() {
        return columnValue;
    }

    public void setColumnValue(Object columnValue) {
        this.columnValue = columnValue;
    }

    /**
     * 占位符序号
     */
    public int getPlaceHolderIndex() {
        return placeHolderIndex;
    }

    public void setPlaceHolderIndex(int placeHolderIndex) {
        this.placeHolderIndex = placeHolderIndex;
    }

    /**
     * 是否为占位符
     */
    public boolean isPlaceHolder() {
        return isPlaceHolder;
    }

    public void setPlaceHolder(boolean isPlaceHolder) {
        this.isPlaceHolder = isPlaceHolder;
    }

    /**
     * 表达式类型(>=、<=、=、between and等)
     */
    public Class getExpressType() {
        return expressType;
    }

    public void setExpressType(Class expressType) {
        this.expressType = expressType;
    }

}

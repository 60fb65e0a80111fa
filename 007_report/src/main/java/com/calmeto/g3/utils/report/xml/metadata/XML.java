/*
 * Element names for the generated XML: a root element, its row elements, each row's index, and
 * column elements carrying a name and a value.
 */
package com.calmeto.g3.utils.report.xml.metadata;

public class XML {
    /**
     * 根标识
     */
    public static final String ROOT = "data";
    /**
     * 行标识
     */
    public static final String ROW = "row";
    /**
     * 行索引标识
     */
    public static final String INDEX = "index";
    /**
     * 列标识
     */
    public static final String COL = "col";
    /**
     * 列名称标识
     */
    public static final String COL_NAME = "name";
    /**
     * 列值标识
     */
    public static final String COL_VALUE = "value";
}

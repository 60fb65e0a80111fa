/*
 * Key strings for doctype, encoding, root, row, column and attribute settings, each written in
 * upper case and wrapped in single underscores on both sides.
 */
package com.calmeto.g3.utils.report.xml.metadata;

public interface XMLConst {
    /**
     * DocType标识
     */
    public static final String KEY_DOCTYPE = "_DOCTYPE_";
    /**
     * 编码格式
     */
    public static final String KEY_ENCODING = "_ENCODING_";
    /**
     * 根标识
     */
    public static final String KEY_ROOT = "_ROOT_";
    /**
     * 行标识
     */
    public static final String KEY_ROW = "_ROW_";
    /**
     * 列标识
     */
    public static final String KEY_COL = "_COL_";
    /**
     * 属性标识
     */
    public static final String KEY_ATTR = "_ATTR_";
}

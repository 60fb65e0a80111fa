/*
 * Describes one mapped SQL statement: its id, its raw SQL text, the parameter mapper for each
 * placeholder position, and a column-to-property map used to read routing values from a parameter
 * object. getProperty resolves a column to a property name and falls back to camelCase conversion
 * when no explicit mapping exists. getPropertyWithNoDefaultMode returns only the explicit mapping.
 */
package com.calmeto.g3.utils.dal.tableroute;

import com.calmeto.g3.utils.dal.unitofwork.ParameterMapper;
import com.calmeto.g3.utils.dal.unitofwork.StatementMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * function 默认的StatementMapper实现
 * 
 * 
 */
public class DefaultStatementMapper implements StatementMapper {

    private String                 rawStatement;

    private String                 statementId;

    /**
     * Keyed by placeholder index; adding a mapper for an index already present replaces the
     * earlier one.
     */
    private Map<Integer, ParameterMapper> parameterMap               = new HashMap<Integer, ParameterMapper>();

    private Map<String, String>    columnPropertyMap = new HashMap<String, String>();

    /**
     * 构造
     * 
     * @param statementId
     */
    public DefaultStatementMapper(String statementId) {
        this.statementId = statementId;
    }

    public String getStatementId() {
        return this.statementId;
    }

    @Override
    public void addParameterPlaceholderMapper(int index, ParameterMapper value) {
        parameterMap.put(index, value);
    }

    public ParameterMapper getParameterMapper(int index) {
        return parameterMap.get(index);

    }

    public String getProperty(String column) {

        String property = columnPropertyMap.get(column);

        // For unmapped columns, the lowercased name is split on underscores and each later segment
        // gets an upper-case first letter, so "ORDER_ID" becomes "orderId". A name with no
        // underscore, such as "ID", is returned as given. A doubled underscore leaves an empty
        // segment, on which substring(0, 1) throws StringIndexOutOfBoundsException.
        if (property == null) { // 如果找不到,目前按DB默认的处理
            String[] cns = column.toLowerCase().split("_");
            if (cns.length > 1) {
                property = "";
                for (int index = 0; index < cns.length; index++) {
                    String cn = cns[index];
                    cn = cn.toLowerCase();
                    if (index > 0) {
                        String firstChar = cn.substring(0, 1);
                        String otherChar = cn.substring(1);
                        cn = firstChar.toUpperCase() + otherChar;
                    }
                    property += cn;
                }
            } else {
                property = column;
            }
        }

        return property == null ? column : property;

    }

    public String getPropertyWithNoDefaultMode(String column) {
        // Returns null for any column without an explicit entry, with no camelCase fallback.
        return columnPropertyMap.get(column);
    }

    /**
     * 获取原始sql语句
     * 
     * @return
     */
    public String getRawStatement() {
        return rawStatement;
    }

    @Override
    public void setRawStatement(String rawStatement) {
        this.rawStatement = rawStatement;
    }

    @Override
    public void setColumnPropertyMap(Map<String, String> columnPropertyMap) {
        // Replaces the whole map rather than merging into it, so earlier entries are dropped.
        this.columnPropertyMap = columnPropertyMap;
    }

}

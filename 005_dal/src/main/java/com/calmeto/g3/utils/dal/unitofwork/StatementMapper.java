/*
 * Collects what a statement needs: the raw placeholder text, a parameter mapper per placeholder
 * index, and a column-to-property name map.
 */
package com.calmeto.g3.utils.dal.unitofwork;

import java.util.Map;

public interface StatementMapper {
    public void setRawStatement(String statementExpressedInPlaceHolderFashion);

    public void addParameterPlaceholderMapper(int index, ParameterMapper mapper);

    public void setColumnPropertyMap(Map<String, String> columnPropertyMap);
}

/*
 * Turns a collection of row objects into string cells using MVEL expressions compiled once and
 * stored per column number, with titles kept per column the same way. Callers set the shared
 * context map before evaluating. getColValue writes the row number into that map under "index",
 * and getRowIndex evaluates against the same map, so it reflects the row last passed to
 * getColValue. Any compile or evaluation failure yields a null string instead of an exception.
 */
package com.calmeto.g3.utils.report.xml.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mvel2.MVEL;

public class FormatDocument {
    private Collection<?> data;
    private Map<String, Object> context;
    private Integer[] displayCols;
    private Map<Integer, String> dynamicTitles = new HashMap<>();
    /**
     * A value may be null when its expression failed to compile; getColValue then returns null for
     * that column.
     */
    private Map<Integer, Serializable> dynamicCompiledExpressions = new HashMap<>();
    private Serializable compiledRowIndex = null;

    /**
     * Must be called before getRowIndex; otherwise the stored expression stays null and
     * getRowIndex returns null.
     */
    public void initRowIndexExpression(String rowIndexExpression) {
        try {
            compiledRowIndex = MVEL.compileExpression(rowIndexExpression);
        } catch (Exception e) {
            // fall back to the plain row index variable
            compiledRowIndex = MVEL.compileExpression("index");
        }
    }

    public void addTitle(Integer index, String title) {
        dynamicTitles.put(index, title);
    }

    public void addExpression(Integer index, String expression) {
        Serializable compiledExpression = null;
        try {
            compiledExpression = MVEL.compileExpression(expression);
        } catch (Exception e) {
            // an expression that fails to compile is stored as null
        }
        dynamicCompiledExpressions.put(index, compiledExpression);
    }

    public String getColName(Integer index) {
        return dynamicTitles.get(index);
    }

    /**
     * The row object is the MVEL root, so bare property names resolve against it, while context
     * entries act as variables; a null context or a missing column gives null.
     */
    public String getColValue(Integer rowIndex, Integer colIndex, Object rowData) {
        Object value = null;
        try {
            context.put("index", rowIndex);
            value = MVEL.executeExpression(dynamicCompiledExpressions.get(colIndex), rowData, context);
        } catch (Exception e) {
        }
        return value == null ? null : value.toString();
    }

    /**
     * Evaluated with the context alone, so "index" is whatever getColValue stored last, for
     * example 3 after a call for row 3.
     */
    public String getRowIndex() {
        Object index = null;
        try {
            index = MVEL.executeExpression(compiledRowIndex, context);
        } catch (Exception e) {
        }
        return index == null ? null : index.toString();
    }

    /**
     * True only when display columns were never set or were set to null.
     */
    public boolean undefineDisplayCols() {
        if (displayCols == null) {
            return true;
        }
        return false;
    }

    public Collection<?> getData() {
        return data;
    }

    public void setData(Collection<?> data) {
        this.data = data;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

    public Integer[] getDisplayCols() {
        // without explicit display columns, every column that has a title is shown
        if (undefineDisplayCols()) {
            // Column order follows the HashMap's key iteration, so it is not guaranteed to match
            // the order the titles were added.
            Iterator<Integer> keys = dynamicTitles.keySet().iterator();
            List<Integer> allCols = new ArrayList<>();
            while (keys.hasNext()) {
                allCols.add(keys.next());
            }
            Integer[] defaultCols = new Integer[allCols.size()];
            return allCols.toArray(defaultCols);
        }
        return displayCols;
    }

    public void setDisplayCols(Integer[] displayCols) {
        this.displayCols = displayCols;
    }
}

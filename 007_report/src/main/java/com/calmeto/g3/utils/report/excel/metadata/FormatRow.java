/*
 * Holds a row's height and its format cells keyed by column index.
 */
package com.calmeto.g3.utils.report.excel.metadata;

import java.util.HashMap;
import java.util.Map;

public class FormatRow {

    private short height;
    
    /**
     * Adding a cell at an existing column replaces it; looking up an unset column returns null.
     */
    Map<Integer, FormatCell> cells = new HashMap<Integer, FormatCell>();

    public void addFormatCell(Integer columnIndex, FormatCell cell) {
        cells.put(columnIndex, cell);
    }

    public FormatCell getFormatCell(Integer columnIndex) {
        return cells.get(columnIndex);
    }

    public short getHeight() {
        return height;
    }

    public void setHeight(short height) {
        this.height = height;
    }
}

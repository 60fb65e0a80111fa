package com.calmeto.g3.utils.report.excel.metadata;

import java.util.Collection;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.CellReference;

/**
 * Settings of one exported sheet. The title row is the row right above the format row; data rows
 * start where the format row was.
 */
public class FormatSheet {

    /**
     * Column letters by column index: A, B, ..., Z, AA, ...
     */
    public static final String[] titles = new String[SpreadsheetVersion.EXCEL2007.getMaxColumns()];

    static {
        for (int i = 0; i < titles.length; i++) {
            titles[i] = CellReference.convertNumToColString(i);
        }
    }

    private String sheetName;

    private Collection<?> data;

    private Map<String, Object> context;

    /**
     * 0-based index of the format row
     */
    private int formatRow;

    private Integer[] displayCols;

    /**
     * first and last tail row, 0-based
     */
    private Integer[] tailRows;

    public boolean hasTailRows() {
        return tailRows != null;
    }

    /**
     * The data rows take the format row's place, so tail rows move down by one row less than the
     * data size.
     */
    public int getTailRowShiftCount() {
        return data.size() - 1;
    }

    public int getStartRow() {
        return formatRow;
    }

    public int getTitleRow() {
        return formatRow - 1;
    }

    /**
     * Without display columns every column of the format row is shown.
     */
    public boolean dispayAllCols() {
        return displayCols == null;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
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

    public int getFormatRow() {
        return formatRow;
    }

    public void setFormatRow(int formatRow) {
        this.formatRow = formatRow;
    }

    public Integer[] getDisplayCols() {
        return displayCols;
    }

    public void setDisplayCols(Integer[] displayCols) {
        this.displayCols = displayCols;
    }

    public Integer[] getTailRows() {
        return tailRows;
    }

    public void setTailRows(Integer[] tailRows) {
        this.tailRows = tailRows;
    }
}

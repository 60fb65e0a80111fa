package com.calmeto.g3.utils.report.txt.metadata;

import java.util.Collection;
import java.util.Map;

/**
 * Settings of one TXT report: the template line (numbered from 1) repeated per data item, the data
 * and the context.
 */
public class FormatTxt {

    private Integer formatRow;

    private Collection<?> data;

    private Map<String, Object> context;

    public Integer getFormatRow() {
        return formatRow;
    }

    public void setFormatRow(Integer formatRow) {
        this.formatRow = formatRow;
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
}

/*
 * Mutable holder for one export call: the template source, row and column settings, the data rows,
 * extra context values, and optional overrides for directories and the file name. checkInputParams
 * in AbstractReport validates it and may fill in templateName; the template loaders read
 * templateName and templateDir from it.
 */
package com.calmeto.g3.utils.report;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ReportParams {
    /**
     * Template given as an already-open stream; this, templateReader or templateName each
     * satisfies checkInputParams.
     */
    private InputStream template;

    private BufferedReader templateReader;

    private Integer formatRow;

    private Integer titleRow;

    /**
     * Column indexes in parsed form; getDefineCols produces this shape from the report's
     * comma-separated string.
     */
    private Integer[] displayCols;

    private Integer[] tailRows;

    private String templateName;

    /**
     * Overrides the report's own targetFileName in generateTargetFileName, and must contain a dot.
     */
    private String targetFileName;

    /**
     * Required: checkInputParams rejects null, but an empty collection passes.
     */
    private Collection<?> data;

    /**
     * Starts as an empty map so addExtraParams works without setup; setContext replaces the whole
     * map.
     */
    private Map<String, Object> context = new HashMap<String, Object>();

    /**
     * Takes precedence over the configuration's template directory and over classpath loading.
     */
    private String templateDir;

    /**
     * Not read by generateTargetFileName, which takes the output directory only from the
     * configuration.
     */
    private String outputDir;

    private Map<String, Object> displayTools;

    private Integer sheetCount;

    private boolean splitBySign;

    private String sheetName;

    //模板格式是否进行自动填充
    private boolean autoFilling;

    public Map<String, Object> getDisplayTools() {
        return displayTools;
    }

    public void setDisplayTools(Map<String, Object> displayTools) {
        this.displayTools = displayTools;
    }

    /**
     * Adds to the current context map; a value already stored under the same key is overwritten.
     */
    public void addExtraParams(String key, Object value) {
        context.put(key, value);
    }

    public InputStream getTemplate() {
        return template;
    }

    public void setTemplate(InputStream template) {
        this.template = template;
    }

    public BufferedReader getTemplateReader() {
        return templateReader;
    }

    public void setTemplateReader(BufferedReader templateReader) {
        this.templateReader = templateReader;
    }

    public Integer getFormatRow() {
        return formatRow;
    }

    public void setFormatRow(Integer formatRow) {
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


    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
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

    public Integer getTitleRow() {
        return titleRow;
    }

    public void setTitleRow(Integer titleRow) {
        this.titleRow = titleRow;
    }

    public String getTemplateDir() {
        return templateDir;
    }

    public void setTemplateDir(String templateDir) {
        this.templateDir = templateDir;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    public Integer getSheetCount() {
        return sheetCount;
    }

    public void setSheetCount(Integer sheetCount) {
        this.sheetCount = sheetCount;
    }

    public boolean isSplitBySign() {
        return splitBySign;
    }

    public void setSplitBySign(boolean splitBySign) {
        this.splitBySign = splitBySign;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public boolean isAutoFilling() {
        return autoFilling;
    }

    public void setAutoFilling(boolean autoFilling) {
        this.autoFilling = autoFilling;
    }
}

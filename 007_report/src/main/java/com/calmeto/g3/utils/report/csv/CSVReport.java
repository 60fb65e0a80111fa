/*
 * Entry point for CSV reports: both export methods validate the parameters, then export builds a
 * FormatCSV from the request, opens the template and the output, and runs a CSVEngine over them.
 * Format row, title row and display columns from the request take precedence over the defaults
 * held by this instance, so one configured instance can serve many requests. Export to a caller's
 * stream leaves naming to the caller, while file export resolves a file name and returns the name
 * it wrote to.
 */
package com.calmeto.g3.utils.report.csv;

import com.calmeto.g3.utils.report.AbstractReport;
import com.calmeto.g3.utils.report.ReportParams;
import com.calmeto.g3.utils.report.csv.metadata.FormatCSV;
import com.calmeto.g3.utils.report.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVReport extends AbstractReport {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Default 1-based template line holding the pipe-separated column expressions; used when the
     * request gives none, and one of the two must be set.
     */
    private Integer formatRow;

    /**
     * Default title row, used when the request gives none; if both are null the report has no
     * title line.
     */
    private Integer titleRow;

    @Override
    public void exportAsStream(ReportParams params, OutputStream target) {
        long start = System.currentTimeMillis();
        checkInputParams(params);

        if (target == null) {
            throw new RuntimeException("report target must be set.");
        }

        export(params, target, null);
        long stop = System.currentTimeMillis();
        // Elapsed time is logged in whole seconds by integer division, so a 1999 ms run logs 1.
        logger.info("generate csv report takes : {} seconds.", (stop - start) / 1000);
    }

    @Override
    public String exportAsFile(ReportParams params) {
        long start = System.currentTimeMillis();
        checkInputParams(params);

        // The request's file name wins; otherwise the instance default is copied into params, so
        // generateTargetFileName always sees a non-empty name.
        if (StringUtils.isEmpty(params.getTargetFileName())) {
            if (StringUtils.isEmpty(super.targetFileName)) {
                throw new RuntimeException("report target file name must be set.");
            } else {
                params.setTargetFileName(super.targetFileName);
            }
        }

        String targetName = generateTargetFileName(params);
        // A null stream tells export to open its own file output at targetName.
        export(params, null, targetName);
        long stop = System.currentTimeMillis();
        logger.info("generate csv report takes : {} seconds.", ((stop - start) / 1000));
        return targetName;
    }

    private void export(ReportParams params, OutputStream target, String targetFileName) {
        FormatCSV formatCSV = new FormatCSV();
        initFormatCSV(params, formatCSV);

        BufferedReader template = null;
        // Template sources are tried in order: named template file, then a ready reader, then a
        // raw input stream; the first one present is used. The stream forms are decoded with the
        // platform default charset, while the engine writes all output as GBK.
        if (!StringUtils.isEmpty(params.getTemplateName())) {
            InputStreamReader reader = new InputStreamReader(loadTemplateFile(params));
            template = new BufferedReader(reader);
        } else if (params.getTemplateReader() != null) {
            template = params.getTemplateReader();
        } else if (params.getTemplate() != null) {
            template = new BufferedReader(new InputStreamReader(params.getTemplate()));
        }

        OutputStream targetFile = null;
        // A caller-supplied stream is used as is; otherwise a buffered file stream is opened, and
        // a missing directory or unwritable path surfaces as a RuntimeException.
        if (target != null) {
            targetFile = target;
        } else {
            try {
                targetFile = new BufferedOutputStream(new FileOutputStream(targetFileName));
            } catch (FileNotFoundException e) {
                throw new RuntimeException("create target file failed.", e);
            }
        }

        CSVEngine csvEngine = new CSVEngine(template, targetFile, formatCSV);
        // An IOException during processing is logged and rethrown, so the caller gets no file name.
        try {
            csvEngine.process();
            targetFile.flush();
            template.close();
        } catch (IOException e) {
            logger.error("generate csv report {} failed.", params.getTargetFileName(), e);
            throw new RuntimeException("generate csv report failed.", e);
        } finally {
            // Runs on success and failure; it also receives the original target, which is null for
            // file export.
            closeTargetFile(target, targetFile, targetFileName);
        }
    }

    private void initFormatCSV(ReportParams params, FormatCSV formatCSV) {
        Integer fmtRow = params.getFormatRow();
        if (fmtRow == null) {
            if (formatRow == null) {
                throw new RuntimeException("csv template format row must be set.");
            }
            formatCSV.setFormatRow(formatRow);
        } else {
            formatCSV.setFormatRow(fmtRow);
        }

        Integer titRow = params.getTitleRow();
        if (titRow == null) {
            if (titleRow != null) {
                formatCSV.setTitleRow(titleRow);
            }
        } else {
            formatCSV.setTitleRow(titRow);
        }

        formatCSV.setData(params.getData());
        formatCSV.setContext(params.getContext());

        // Display columns are 0-based indexes into the format row's split expressions; without any
        // from the request the inherited getDefineCols value is used, and a null there means all
        // columns.
        Integer[] userDefineCols = params.getDisplayCols();
        if (userDefineCols == null) {
            formatCSV.setDisplayCols(getDefineCols());
        } else {
            formatCSV.setDisplayCols(userDefineCols);
        }
    }

    public Integer getFormatRow() {
        return formatRow;
    }

    public void setFormatRow(Integer formatRow) {
        this.formatRow = formatRow;
    }

    public Integer getTitleRow() {
        return titleRow;
    }

    public void setTitleRow(Integer titleRow) {
        this.titleRow = titleRow;
    }

}

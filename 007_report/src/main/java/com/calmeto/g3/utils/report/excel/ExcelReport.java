/*
 * Fills an Excel template with report data and writes the result either to a caller's stream or to
 * a file it creates itself. Both public entry points validate the params through checkInputParams
 * and then share export. Export merges per-call params with this instance's fallbacks into a
 * FormatSheet, opens the template and the output, and hands them to POIEngine. The fields
 * formatRow, tailRowStart and tailRowEnd are only read as fallbacks for values the params leave
 * null. Elapsed time is logged in whole seconds, so runs under one second log 0.
 */
package com.calmeto.g3.utils.report.excel;

import com.calmeto.g3.utils.report.AbstractReport;
import com.calmeto.g3.utils.report.ReportParams;
import com.calmeto.g3.utils.report.excel.metadata.FormatSheet;
import com.calmeto.g3.utils.report.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * excel报表生成工具<br>
 * 此类用于生成excel报表.excel的写操作通过POI实现<br>
 * 该工具需要一个excel模板<br>
 */
public class ExcelReport extends AbstractReport {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Fallback template format row, used only when params give none; if this is also null the
     * configuration default applies.
     */
    private Integer formatRow;

    /**
     * Fallback start of the tail-row range; used only when params give no tail rows and tailRowEnd
     * is also set.
     */
    private Integer tailRowStart;

    private Integer tailRowEnd;

    @Override
    public void exportAsStream(ReportParams params, OutputStream target) {
        // 记录开始时间
        long start = System.currentTimeMillis();
        checkInputParams(params);
        if (target == null) {
            throw new RuntimeException("report target must be set.");
        }
        // A null file name makes export write to the given stream instead of creating a file.
        export(params, target, null);
        // 记录结束时间
        long stop = System.currentTimeMillis();
        // Integer division truncates, e.g. 1999 ms logs as 1 second.
        logger.info("generate excel report takes : {} seconds.", (stop - start) / 1000);
    }

    @Override
    public String exportAsFile(ReportParams params) {
        // 记录开始时间
        long start = System.currentTimeMillis();
        checkInputParams(params);
        // Params name first, then this instance's targetFileName; the fallback is written into
        // params, so the caller's params object carries it afterwards.
        if (StringUtils.isEmpty(params.getTargetFileName())) {
            if (StringUtils.isEmpty(this.targetFileName)) {
                throw new RuntimeException("report target file name must be set.");
            } else { // 如果params中没有设置目标文件名称，则默认采用配置文件中的目标名称
                params.setTargetFileName(targetFileName);
            }
        }
        // The generated name is the one actually written and also the return value, so callers
        // should use it rather than the name they passed.
        String targetName = generateTargetFileName(params);
        export(params, null, targetName);
        // 记录结束时间
        long stop = System.currentTimeMillis();
        logger.info("generate excel report takes : {} seconds.", (stop - start) / 1000);

        return targetName;
    }

    /**
     * A non-null target wins and targetFileName is then ignored; otherwise a file is created at
     * targetFileName.
     */
    private void export(ReportParams params, OutputStream target, String targetFileName) {
        FormatSheet formatSheet = new FormatSheet();
        initFormatSheet(params, formatSheet);

        InputStream template = null;
        // A non-empty templateName takes precedence over a template stream given in params.
        if (!StringUtils.isEmpty(params.getTemplateName())) {
            template = loadTemplateFile(params);
        } else {
            template = params.getTemplate();
        }
        OutputStream targetFile = null;
        if (target != null) {
            targetFile = target;
        } else {
            try {
                // Buffered output holds bytes until flushed, which is why flush is called after
                // processing.
                targetFile = new BufferedOutputStream(new FileOutputStream(targetFileName));
            } catch (FileNotFoundException e) {
                throw new RuntimeException("create target file failed.", e);
            }
        }
        POIEngine engine = new POIEngine(template, targetFile, formatSheet);
        try {
            // Mode is chosen in a fixed order: a non-null sheetCount wins over splitBySign, and
            // plain process runs only when neither applies.
            if (params.getSheetCount() != null) {
                engine.processMultipleSheetsByRows(params.getSheetCount(), params.isAutoFilling());
            } else if (params.isSplitBySign()) {
                engine.processTwoSheets();
            } else {
                engine.process();
            }
            // These run only when processing succeeded; an IOException skips them and is rethrown
            // as RuntimeException.
            template.close();
            targetFile.flush();
        } catch (IOException e) {
            throw new RuntimeException("generate excel report failed.", e);
        } finally {
            // 自行创建的目标文件需要关闭
            closeTargetFile(target, targetFile, targetFileName);
        }
    }

    private void initFormatSheet(ReportParams params, FormatSheet sheet) {
        // 1.设置sheetName
        sheet.setSheetName(params.getSheetName());

        // 2.设置数据列表
        sheet.setData(params.getData());

        // 3.设置上线文
        sheet.setContext(params.getContext());

        // 4.设置模板格式化行号
        // 优先级采用参数配置>模板配置>默认配置
        Integer fmtRow = params.getFormatRow();
        // Precedence is params, then this instance's formatRow, then the configuration default;
        // e.g. params null and field 3 gives 3.
        if (fmtRow == null) {
            if (formatRow == null) {
                sheet.setFormatRow(configuration.getDefaultFormatRow());
            } else {
                sheet.setFormatRow(this.formatRow);
            }
        } else {
            sheet.setFormatRow(fmtRow);
        }

        // 5.设置需要显示的数据列
        Integer[] userDefineCols = params.getDisplayCols();
        if (userDefineCols == null) {
            sheet.setDisplayCols(getDefineCols());
        } else {
            sheet.setDisplayCols(userDefineCols);
        }

        // 6.设置需要合计的行
        Integer[] tailRows = params.getTailRows();
        // Tail rows from params are used only when exactly two values are given; any other length
        // leaves tail rows unset, and the instance fallback is not consulted in that case.
        if (tailRows == null) {
            // Both ends must be set, e.g. start 10 and end 12 gives {10, 12}; with either one null
            // no tail rows are set.
            if ((tailRowStart != null && tailRowEnd != null)) {
                Integer[] rows = { tailRowStart, tailRowEnd };
                sheet.setTailRows(rows);
            }
        } else {
            // 如果用户指定了tail rows,而且大小为2
            if (tailRows.length == 2) {
                sheet.setTailRows(tailRows);
            }
        }
    }

    public Integer getFormatRow() {
        return formatRow;
    }

    public void setFormatRow(Integer formatRow) {
        this.formatRow = formatRow;
    }

    public Integer getTailRowStart() {
        return tailRowStart;
    }

    public void setTailRowStart(Integer tailRowStart) {
        this.tailRowStart = tailRowStart;
    }

    public Integer getTailRowEnd() {
        return tailRowEnd;
    }

    public void setTailRowEnd(Integer tailRowEnd) {
        this.tailRowEnd = tailRowEnd;
    }
}

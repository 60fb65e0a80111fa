/*
 * Fills a line-oriented text template with report data and writes it to a caller's stream or to a
 * file it creates, using TxtEngine. Both entry points validate params and share export. Export
 * builds a FormatTxt from params, opens the template as a BufferedReader and the output stream,
 * then runs the engine, flushes the output and closes the template. Unlike the Excel path, the
 * format row has no configuration default. Params or this instance's formatRow must supply it, or
 * export fails before the template or output is opened.
 */
package com.calmeto.g3.utils.report.txt;

import com.calmeto.g3.utils.report.AbstractReport;
import com.calmeto.g3.utils.report.ReportParams;
import com.calmeto.g3.utils.report.txt.metadata.FormatTxt;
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

public class TxtReport extends AbstractReport {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Fallback format row, used only when params give none.
     */
    private Integer formatRow;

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
        logger.info("generate txt report takes : {} seconds.", (stop - start) / 1000);
    }

    @Override
    public String exportAsFile(ReportParams params) {
        // 记录开始时间
        long start = System.currentTimeMillis();
        checkInputParams(params);
        // Params name first, then this instance's targetFileName, which is copied into params.
        if (StringUtils.isEmpty(params.getTargetFileName())) {
            if (StringUtils.isEmpty(this.targetFileName)) {
                throw new RuntimeException("report target file name must be set.");
            } else { // 如果params中没有设置目标文件名称，则默认采用配置文件中的目标名称
                params.setTargetFileName(targetFileName);
            }
        }
        // The generated name is the one written and returned.
        String targetName = generateTargetFileName(params);
        export(params, null, targetName);
        // 记录结束时间
        long stop = System.currentTimeMillis();
        logger.info("generate txt report takes : {} seconds.", (stop - start) / 1000);

        return targetName;
    }

    private void export(ReportParams params, OutputStream target, String targetFileName) {
        FormatTxt formatTxt = new FormatTxt();
        initFormatTxt(params, formatTxt);
        BufferedReader template = null;
        // A non-empty templateName wins; the loaded stream is decoded with the platform default
        // charset, since no charset is passed.
        if (!StringUtils.isEmpty(params.getTemplateName())) { // 从配置文件读取
            InputStreamReader reader = new InputStreamReader(loadTemplateFile(params));
            template = new BufferedReader(reader);
        } else { // 从参数
            // A reader given in params takes precedence over a raw template stream.
            if (params.getTemplateReader() != null) {
                template = params.getTemplateReader();
            } else if (params.getTemplate() != null) {
                template = new BufferedReader(new InputStreamReader(params.getTemplate()));
            }
        }

        OutputStream targetFile = null;
        if (target != null) {
            targetFile = target;
        } else {
            try {
                // Buffered output needs the flush below to write its last bytes.
                targetFile = new BufferedOutputStream(new FileOutputStream(targetFileName));
            } catch (FileNotFoundException e) {
                throw new RuntimeException("create target file failed.", e);
            }
        }
        TxtEngine txtEngine = new TxtEngine(template, targetFile, formatTxt);
        try {
            // Output is flushed before the template is closed; if process throws IOException
            // neither step runs.
            txtEngine.process();
            targetFile.flush();
            // The template is closed, including a reader supplied in params.
            template.close();
        } catch (IOException e) {
            // IO failures are logged and rethrown, so the caller gets no file name.
            logger.error("generate csv report {} failed.", params.getTargetFileName(), e);
            throw new RuntimeException("generate txt report failed.", e);
        } finally {
            // 自行创建的目标文件需要关闭
            closeTargetFile(target, targetFile, targetFileName);
        }
    }

    private void initFormatTxt(ReportParams params, FormatTxt formatTxt) {        
        // 设置模板格式化行号       
        Integer fmtRow = params.getFormatRow();
        // Params formatRow wins, e.g. params 2 with field 5 gives 2; with both null this throws.
        if (fmtRow == null) {
            if (formatRow == null) {
                throw new RuntimeException("csv template format row must be set.");
            } else {
                formatTxt.setFormatRow(this.formatRow);
            }
        } else {
            formatTxt.setFormatRow(fmtRow);
        }
        
        // 设置数据列表
        formatTxt.setData(params.getData());
        // 设置上线文
        formatTxt.setContext(params.getContext());
        
    }

    /**
     * @return the formatRow
     */
    public Integer getFormatRow() {
        return formatRow;
    }

    /**
     * @param formatRow
     *            the formatRow to set
     */
    public void setFormatRow(Integer formatRow) {
        this.formatRow = formatRow;
    }
}

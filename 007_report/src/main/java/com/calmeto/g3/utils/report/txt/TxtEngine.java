/*
 * Copies a line-based template to the output, numbering template lines from 1. The line at the
 * format row is compiled once and evaluated once per data item, so it yields one output line per
 * item; an empty line there aborts. Other non-empty lines are evaluated against the context alone
 * and written unchanged when the result is null, and empty lines pass through as they are. Every
 * written string gets Constants.LINE_BREAK appended and is encoded with Constants.CHARSET.
 */
package com.calmeto.g3.utils.report.txt;

import com.calmeto.g3.utils.report.txt.metadata.FormatTxt;
import com.calmeto.g3.utils.report.utils.Constants;
import com.calmeto.g3.utils.report.utils.MVELUtils;
import com.calmeto.g3.utils.report.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.mvel2.MVEL;
import org.mvel2.templates.TemplateCompiler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a TXT report from a line-based template: the format row (numbered from 1) is written once
 * per data item with that item as the MVEL root, every other line is evaluated against the context
 * like in CSVEngine and kept as it is when that yields nothing. Output is encoded as GBK.
 */
public class TxtEngine {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private BufferedReader template;

    private OutputStream target;

    private FormatTxt formatTxt;

    public TxtEngine(BufferedReader template, OutputStream target, FormatTxt formatTxt) {
        this.template = template;
        this.target = target;
        this.formatTxt = formatTxt;
    }

    public void process() throws IOException {
        logger.debug("start to generate txt file.");
        String lineContent = null;
        int line = 1;
        while ((lineContent = template.readLine()) != null) {
            // formatRow must be set, because a null fails on unboxing. If the template has fewer
            // lines than the format row, no data line is written and no error is raised.
            if (line == formatTxt.getFormatRow().intValue()) {
                if (StringUtils.isEmpty(lineContent)) {
                    throw new RuntimeException("txt report template row must be set.");
                }
                processData(lineContent);
            } else if (StringUtils.isEmpty(lineContent)) {
                write(lineContent);
            } else {
                // No root object here, so only context entries can be referenced.
                Object value = MVELUtils.execute(lineContent, null, formatTxt.getContext());
                write(value == null ? lineContent : value.toString());
            }
            line++;
        }
        logger.debug("generate txt file successfully.");
    }

    private void processData(String expression) throws IOException {
        Object compiled;
        // The expression is compiled once, outside the loop, as an MVEL template or as a plain
        // expression depending on its form.
        if (MVELUtils.isTemplateExpression(expression)) {
            compiled = TemplateCompiler.compileTemplate(expression);
        } else {
            compiled = MVEL.compileExpression(expression);
        }
        Map<String, Object> context = formatTxt.getContext();
        // The index counts from 1 and is put into the shared context map, so it stays there with
        // the last value after the loop. With three items the template sees 1, 2 and 3.
        long iterateIndex = 1;
        Iterator<?> rowDataIterator = formatTxt.getData().iterator();
        while (rowDataIterator.hasNext()) {
            Object rowData = rowDataIterator.next();
            context.put(Constants.ITERATE_INDEX, iterateIndex++);
            Object value = MVELUtils.execute(compiled, rowData, context);
            // A null result still writes an empty line, so the output always has one line per data
            // item.
            write(value == null ? "" : value.toString());
        }
    }

    private void write(String content) throws IOException {
        // Does not flush or close; the stream stays owned by the caller.
        target.write((content + Constants.LINE_BREAK).getBytes(Constants.CHARSET));
    }
}

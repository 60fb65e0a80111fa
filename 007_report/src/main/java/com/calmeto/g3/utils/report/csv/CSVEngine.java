/*
 * Renders a CSV report from a line-based template and a data collection, writing GBK-encoded bytes
 * to the output stream. process first reads the whole template, which fills the shared FormatCSV
 * with the format row's compiled expressions, the title row's titles, every other line's content
 * and the template's total row count; the later steps only read those. It then writes the lines
 * above the format row, the optional title line, one line per data item, and the lines below the
 * format row, in that order.
 */
package com.calmeto.g3.utils.report.csv;

import com.calmeto.g3.utils.report.csv.metadata.FormatCSV;
import com.calmeto.g3.utils.report.utils.MVELUtils;
import com.calmeto.g3.utils.report.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVEngine {
  private Logger                logger           = LoggerFactory.getLogger(this.getClass());

  /**
   * Field separator for every written line; values are joined with it as their toString output.
   */
  public final static String    CSV_SERPRATOR    = ",";

  private BufferedReader          template;

  private OutputStream            target;

  private FormatCSV               formatCSV;

  public CSVEngine(BufferedReader template, OutputStream target, FormatCSV formatCSV) {
    this.template = template;
    this.target = target;
    this.formatCSV = formatCSV;
  }

  public void process() throws IOException {
    logger.debug("start to generate csv file.");
    processTemplate();
    processContentBeforeFormatRow();
    if (formatCSV.hasTitle()) {
      processTitle();
    }
    processData();
    processContentAfterFormatRow();
    logger.debug("generate csv file successfully.");
  }

  /**
   * Reads the template to its end with 1-based line numbers. The format row is checked before the
   * title row, so if both point to the same line it is parsed as expressions only. Every other
   * non-empty line is evaluated once as an MVEL expression against the context with no row object;
   * a null result or any exception keeps the raw text, so a line that is not a valid expression is
   * stored as written.
   */
  private void processTemplate() throws IOException {
    String lineContent = null;
    int line = 1;
    while ((lineContent = template.readLine()) != null) {
      if (line == formatCSV.getFormatRow().intValue()) {
        if (StringUtils.isEmpty(lineContent)) {
          throw new RuntimeException("csv report template row must be set.");
        }
        formatCSV.initExpressions(lineContent);
      } else if (formatCSV.hasTitle() && line == formatCSV.getTitleRow().intValue()) {
        if (StringUtils.isEmpty(lineContent)) {
          throw new RuntimeException("csv report template title must be set.");
        }
        formatCSV.initTitles(lineContent);
      } else {
        // Empty lines are stored as they are and skip evaluation; line must still advance here
        // because continue bypasses the increment at the end of the loop.
        if (StringUtils.isEmpty(lineContent)) {
          formatCSV.addLineContent(line, lineContent);
          line++;
          continue;
        }
        
        try{
          Object value = MVELUtils.execute(lineContent, null, formatCSV.getContext());
          if(value == null){
              formatCSV.addLineContent(line, lineContent);  
          }else{
              formatCSV.addLineContent(line, value.toString());
          }
        }catch(Exception e){
            formatCSV.addLineContent(line, lineContent);
        }
      }
      line++;
    }
    
    // After the loop, line is one past the last line read, e.g. 5 for a four-line template;
    // processContentAfterFormatRow relies on this as an exclusive upper bound.
    formatCSV.setTemplateTotalRow(line);
    return;
  }

  private void processTitle() throws IOException {
    StringBuffer titles = new StringBuffer();
    for (String title : formatCSV.getTitles()) {
      titles.append(title + CSV_SERPRATOR);
    }
    // Drops the separator added after the last title, e.g. titles Name and Age give Name,Age, and
    // then Name,Age.
    String content = titles.substring(0, titles.length() - 1).trim() + "\n";
    target.write(content.getBytes("GBK"));
  }

  private void processData() throws IOException {
    Object rowData;

    Collection<?> data = formatCSV.getData();

    Iterator<?> rowDataIterator = data.iterator();

    Object value;

    StringBuffer row;

    String content;

    long iterateIndex = 1;

    Map<String, Object> context = formatCSV.getContext();

    while (rowDataIterator.hasNext()) {
      rowData = rowDataIterator.next();

      // Exposes a 1-based row counter to the expressions as index; it is put into the caller's
      // context map, so the value from the last row remains there after export.
      context.put("index", iterateIndex++);

      row = new StringBuffer();

      for (Object compiledExpression : formatCSV.getCompiledExpression()) {
        // A column with no compiled expression yields an empty field, so later columns keep their
        // positions.
        if (compiledExpression == null) {
          row.append(CSV_SERPRATOR);
          continue;
        }

        // Each expression is evaluated with the current data item and the shared context.
        value = MVELUtils.execute(compiledExpression, rowData, context);

        if (value == null) {
          row.append(CSV_SERPRATOR);
          continue;
        }

        row.append(value.toString());
        row.append(CSV_SERPRATOR);
      }
      // Removes the separator after the last column; e.g. values x, null, z give x,,z, and then
      // x,,z.
      content = row.substring(0, row.length() - 1) + "\n";
      target.write(content.getBytes("GBK"));
    }
  }

  private void processContentBeforeFormatRow() throws IOException {
    String content;
    for(int i=1 ; i<formatCSV.getFormatRow(); i++){
        if(formatCSV.hasTitle() && i == formatCSV.getTitleRow()){
            continue;
        }
        
        content = formatCSV.getLineContent(i) + "\n";
        if(!StringUtils.isEmpty(content)){
            target.write(content.getBytes("GBK"));
        }
    }
  }
  
  private void processContentAfterFormatRow() throws IOException {
    // A format row past the template's end leaves nothing to write; otherwise lines formatRow + 1
    // up to the last template line are written.
    if(formatCSV.getFormatRow() >= formatCSV.getTemplateTotalRow()){
        return;
    }
    
    String content;
    for(int i=formatCSV.getFormatRow() + 1; i<formatCSV.getTemplateTotalRow(); i++) {        
        content = formatCSV.getLineContent(i) + "\n";
        if(!StringUtils.isEmpty(content)){
            target.write(content.getBytes("GBK"));
        }
    }
  }
}

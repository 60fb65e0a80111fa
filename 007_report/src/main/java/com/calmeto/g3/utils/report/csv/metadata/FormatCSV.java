/*
 * Holds the parsed state of one CSV export: the column expressions and titles parsed from
 * pipe-separated template rows, the other template lines by number, the data rows and the variable
 * context. The engine fills it while reading the template through initExpressions, initTitles and
 * addLineContent, and only afterwards reads it back through getTitles, getCompiledExpression and
 * getLineContent. Titles and expressions are each kept twice, as an ordered list of all columns
 * and as a map by column index, so displayCols can pick and reorder columns by index.
 */
package com.calmeto.g3.utils.report.csv.metadata;

import com.calmeto.g3.utils.report.utils.MVELUtils;
import com.calmeto.g3.utils.report.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mvel2.MVEL;
import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateCompiler;

public class FormatCSV {

  /**
   * Regex for a literal pipe, since split takes a regular expression in which a bare | matches the
   * empty string. String.split drops trailing empty fields, so a|b|| yields two columns.
   */
  public static final String SEPERATOR = "\\|";
  private Integer formatRow;

  private Integer titleRow;

  private Collection<?> data;

  private Map<String, Object> context;

  /**
   * 0-based column indexes to output, in output order; null outputs every column in template
   * order. An index may repeat, giving that column twice.
   */
  private Integer[] displayCols;
  
  /* map<column index, field title> */
  private Map<Integer, String> dynamicTitles                      = new HashMap<Integer, String>();

  /* list<field title> */
  private List<String> defaultTitles                      = new ArrayList<String>();

  /* map<column index, compiled expression> */
  private Map<Integer, Object> dynamicCompiledExpressions = new HashMap<Integer, Object>();

  /* list<compiled expression> */
  private List<Object> defaultCompiledExpressions = new ArrayList<Object>();
  
  /* map <line number, line content> */
  private Map<Integer, String> lineContents = new HashMap<Integer, String>();

  /**
   * One past the last template line number, as set by the engine after reading the template.
   */
  private Integer templateTotalRow;
  
  
  /**
   * Both stores are appended to, so a further call adds columns after those already in the default
   * list, while the map overwrites entries by index.
   */
  public void initTitles(String input) {
    String[] splits = input.split(SEPERATOR);
    for (int index = 0; index < splits.length; index++) {
      dynamicTitles.put(index, splits[index]);
      defaultTitles.add(splits[index]);
    }
  }

  public void initExpressions(String input) {
    String[] splits = input.split(SEPERATOR);
    for (int index = 0; index < splits.length; index++) {
      String expression = splits[index];
      
      // Empty and uncompilable expressions keep their place as null in the default list, so the
      // columns stay under their titles: for "a||c" the map holds keys 0 and 2, and the list has
      // three entries.
      if(StringUtils.isEmpty(expression)) {
        defaultCompiledExpressions.add(null);
        continue;
      }
      
      try {
        // MVELUtils decides per column whether the text is compiled as an MVEL template or as a
        // plain expression; the engine later passes whichever compiled form is stored to
        // MVELUtils.execute.
        if (MVELUtils.isTemplateExpression(expression)) {
          CompiledTemplate compiledTemplate = TemplateCompiler.compileTemplate(expression);
          dynamicCompiledExpressions.put(index, compiledTemplate);
          defaultCompiledExpressions.add(compiledTemplate);
        } else {
          Serializable compiledExpression = MVEL.compileExpression(expression);
          dynamicCompiledExpressions.put(index, compiledExpression);
          defaultCompiledExpressions.add(compiledExpression);
        }
      } catch (Exception e) {
        // A compile failure is swallowed: the map gets no entry for that index and the list gets
        // null, so the column prints empty.
        defaultCompiledExpressions.add(null);
        continue;
      }
    }
  }

  public List<String> getTitles(){
      // With display columns set, titles are looked up by index into a new list; an index with no
      // title yields a null entry, e.g. displayCols {2, 0} over titles A|B|C gives C then A.
      if(undefineDisplayCols()){
          return defaultTitles;
      }
      
      List<String> defineTitles = new ArrayList<String>();
      for(Integer displayCol : displayCols){
          defineTitles.add(dynamicTitles.get(displayCol));
      }
      
      return defineTitles;
  }
  
  public List<Object> getCompiledExpression() {
      // Mirrors getTitles so expressions line up with their titles; an index with no compiled
      // expression, whether empty, uncompilable or out of range, yields null and thus an empty
      // field in the engine.
      if(undefineDisplayCols()){
          return defaultCompiledExpressions;
      }
      
      List<Object> defineCompiledExpressions = new ArrayList<Object>();
      for(Integer displayCol : displayCols){
          defineCompiledExpressions.add(dynamicCompiledExpressions.get(displayCol));
      }
      
      return defineCompiledExpressions;
  }
  
  public void addLineContent(Integer line, String content) {
    // Keys are the template's 1-based line numbers; the engine never stores the format or title
    // rows here, so lookups for them return null.
    lineContents.put(line, content);
  }
  
  public String getLineContent(Integer line) {
    return lineContents.get(line);
  }
    
  public boolean undefineDisplayCols(){
    if(displayCols == null){
        return true;
    }else{
        return false;
    }
  }
  
  public boolean hasTitle(){
      if(titleRow != null){
          return true;
      }else {
          return false;
      }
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
    return displayCols;
  }

  public void setDisplayCols(Integer[] displayCols) {
    this.displayCols = displayCols;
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

  public Integer getTemplateTotalRow() {
    return templateTotalRow;
  }

  public void setTemplateTotalRow(Integer templateTotalRow) {
    this.templateTotalRow = templateTotalRow;
  }
}

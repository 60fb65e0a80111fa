/*
 * Reads the route-rule XML file and builds TableRule objects, each holding Rule entries, into the
 * DALConfiguration. Each root child is a table with upper-cased name and schema attributes, and
 * each of its children is a rule in one of two layouts. A rule whose style element reads simple is
 * expanded into one rule per month from its start and length values. Any other rule is read
 * directly from its parameters, expression, suffix and dataSource elements. Table suffixes, and
 * the rule names in the simple layout, are built by ExpressionBuilder.
 */
package com.calmeto.g3.utils.dal.config.xml;

import com.calmeto.g3.utils.common.DateUtils;
import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.exception.FileParseException;
import com.calmeto.g3.utils.dal.tableroute.ExpressionBuilder;
import com.calmeto.g3.utils.dal.tableroute.ParameterRelation;
import com.calmeto.g3.utils.dal.tableroute.Rule;
import com.calmeto.g3.utils.dal.tableroute.RuleStyle;
import com.calmeto.g3.utils.dal.tableroute.TableRule;
import com.calmeto.g3.utils.dal.tableroute.TableSplitInfo;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DefaultTableRuleXMLParser implements XMLParser {

	private static final String NAME = "name";
	private static final String SCHEMA = "schema";

	private static final String PARAMETERS = "parameters";
	private static final String PARAMETER_RELATION = "parameterRelation";
	private static final String EXPRESSION = "expression";
	private static final String DATASOURCE = "dataSource";
	private static final String SUFFIX = "suffix";
	
	private static final String STYLE = "style";
	private static final String SIMPLE_STYLE = "simple";
	
	private static final String TYPE = "type";
	private static final String DATE_START = "dateStart";
	private static final String LENGTH = "length";
	private static final String SUFFIX_START = "suffixStart";
	
	private static final String DOT = "\\.";
	
	/* (non-Javadoc)
	 * @see com.calmeto.g3.utils.dal.config.xml.XMLParser#parse(java.io.InputStream, com.calmeto.g3.utils.dal.config.DALConfiguration)
	 */
	public void parse(InputStream is, DALConfiguration dalConfig) {
        //创建一个xml解析器
        SAXReader saxReader = new SAXReader();
        // Any exception while reading or building rules is wrapped in FileParseException, with the
        // cause's message appended and the file name taken from getRouteRuleFile.
        try {
            Document document = saxReader.read(is);
            Element root = document.getRootElement();
            parseTableRuleNode(root,dalConfig);
        } catch (Exception e) {
            throw new FileParseException(dalConfig.getRouteRuleFile()+" parse failed. causedBy: "+e.getMessage(), e);
       
        }
	}
	
	private void parseTableRuleNode(Element root,DALConfiguration dalConfig){
		Iterator iter = root.elementIterator();
        
       while (iter.hasNext())
       {
           Element e = (Element) iter.next();
           Attribute nameAttr = e.attribute(NAME);
           Attribute schemaAttr = e.attribute(SCHEMA);
           
           if(nameAttr==null||schemaAttr==null){
        	   throw new FileParseException("[name,schema] attributes must be existed in "+dalConfig.getRouteRuleFile());
           }
           
           // Name and schema are upper-cased before storing, so a table named "test_1" is kept as
           // "TEST_1".
           TableRule tableRule = new TableRule(nameAttr.getValue().toUpperCase(),schemaAttr.getValue().toUpperCase());          
           parseRuleNode(e,tableRule);
           // All of a table's rules are parsed before the table is added, so an exception in any
           // rule leaves that table out.
           dalConfig.addTableRule(tableRule);
       }
	}
	
	private void parseRuleNode(Element element,TableRule tableRule){
		Iterator iter = element.elementIterator();
       
      while (iter.hasNext())
      {
          Element e = (Element) iter.next();
          Attribute nameAttr = e.attribute(NAME);
          
          Element style = e.element(STYLE);
          // The style child selects the layout; simple rules are handled and the loop moves to the
          // next rule.
          if(isSimpleStyle(style)){
        	  parseRuleNodeForSimpleStyle(nameAttr,e,tableRule);
        	  continue;
          }
          
          // A type element belongs only to the simple layout, so its presence in a non-simple rule
          // is rejected instead of being ignored.
          Element type = e.element(TYPE);
          if(type!=null){
        	  throw new RuntimeException("rule[ "+nameAttr.getValue()+"] format is error. style tag value is not Simple, but other tag is belong to Simple style");
          }
          
          parseRuleNodeForNormalStyle(nameAttr, e, tableRule);
      }
	}

	private void parseRuleNodeForSimpleStyle(Attribute nameAttr,
			Element ele, TableRule tableRule) {
		// Each of these child elements is read without a null check, so all are required in this
		// layout; a missing one raises an exception that parse wraps.
		Element type = ele.element(TYPE);
		String typeValue = type.getTextTrim();
		
		Element parameters = ele.element(PARAMETERS);
		String paramValue = parameters.getTextTrim();
		
		Element parameterRelation = ele.element(PARAMETER_RELATION);
		String prValue = parameterRelation.getTextTrim();
 		
		Element dateStart = ele.element(DATE_START);
		String dateStartValue = dateStart.getTextTrim();

		Element length = ele.element(LENGTH);
		String lengthValue = length.getTextTrim();
 
		Element suffixStart = ele.element(SUFFIX_START);
		String suffixStartValue = suffixStart.getTextTrim();
	 
		Element dataSource = ele.element(DATASOURCE);
		String dataSourceValue = dataSource.getTextTrim();
		
		// Type text has the form rangeType.unit, split on a literal dot, so "date_range.month"
		// gives date_range and month. Any other shape or range type adds no rules and returns
		// silently.
		if(typeValue!=null){
			String[] values = typeValue.split(DOT);
			
			if(values!=null&&values.length==2){
				String rangeType = values[0];
				String unit = values[1];
				
				if(rangeType.toLowerCase().equals("date_range")){
					processDateRangeRuleForSimpleStyle(nameAttr, unit, paramValue,prValue,dateStartValue,lengthValue,suffixStartValue,dataSourceValue,tableRule);
				}else{
					return;
				}
			}
		}
	}
	
	private void processDateRangeRuleForSimpleStyle(Attribute nameAttr,String type,String paramValue,String prValue,String dateStartValue,String lengthValue,
			String suffixStartValue,String dataSourceValue,TableRule tableRule){
		// Only the month unit is handled; any other unit adds no rules.
		if(type.toLowerCase().equals("month")){
			// dateStart holds year and month separated by a dot; a value without exactly two parts
			// adds no rules.
			String[] dates = dateStartValue.split(DOT);
			if(dates!=null&&dates.length==2){
				String year = dates[0];
				String month = dates[1];
				
				Calendar calendar = Calendar.getInstance();
				// Calendar months are zero-based, hence the minus one, so a month text of 1 sets
				// January. The day is fixed at 1 and the time at midnight.
				calendar.set(Integer.parseInt(year), Integer.parseInt(month)-1, 1, 0, 0, 0);
				Date startDate = calendar.getTime();
				
				// One rule is built per month. With length 3, i runs 0, 1, 2, covering the start
				// month and the two after it. Non-numeric length text throws
				// NumberFormatException.
				for(int i=0;i<Integer.parseInt(lengthValue);i++){
					Rule rule = new Rule();
					rule.setStyle(RuleStyle.Simple);
					String ruleName = ExpressionBuilder.buildRuleNameExpression(nameAttr.getValue());
					rule.setName(ruleName);
					rule.setRawParameters(paramValue);
					rule.setParameters(paramValue);
					
					// The relation text is parsed on every pass; text that ParameterRelation does
					// not recognise throws on the first pass.
					ParameterRelation pr = ParameterRelation.toParameterRelation(prValue);
					if(pr != null){
						rule.setPRelation(pr);
					} else {
						throw new RuntimeException("ParameterRelation tag value is not valid. it only support[ and , or].");
					}
					
					// Each month's range runs from its first day, i months after the start, to the
					// month end computed by DateUtils.
					java.util.Date monthStart = DateUtils.addMonths(startDate, i);
					java.util.Date monthEnd = DateUtils.getMonthEnd(monthStart);
					String express = ExpressionBuilder.buildDateRangeExpression(rule, monthStart, monthEnd);
					rule.setExpression(express);
					
					TableSplitInfo splitInfo = new TableSplitInfo();
					// The loop index i is passed with suffixStart, so each generated month rule
					// gets a suffix built from its own position.
					String suffix = ExpressionBuilder.buildTableSuffixExpression(nameAttr.getValue(), suffixStartValue, i);
					splitInfo.setSuffix(suffix);
					splitInfo.setDsName(dataSourceValue);
					rule.setSplitInfo(splitInfo);
					
					tableRule.addRule(rule);
				}
			}
		}else{
			return;
		}
		
	}
	
	private void parseRuleNodeForNormalStyle(Attribute nameAttr,Element ele,TableRule tableRule){
		// These four elements are required in this layout, and the expression text is stored as
		// written rather than generated.
		Element parameters = ele.element(PARAMETERS);
		String paramValue = parameters.getTextTrim();
		
		Element expression = ele.element(EXPRESSION);
		String expressValue = expression.getTextTrim();
		
		Element suffixElement = ele.element(SUFFIX);
		String suffixValue = suffixElement.getTextTrim();
		
		Element dataSource = ele.element(DATASOURCE);
		String dataSourceValue = dataSource.getTextTrim();
		
		Rule rule = new Rule();
		rule.setName(nameAttr.getValue());
		rule.setRawParameters(paramValue);
		rule.setParameters(paramValue);
		rule.setExpression(expressValue);
		
		TableSplitInfo splitInfo = new TableSplitInfo();
		// Null is passed where the simple layout passes its month index.
		suffixValue = ExpressionBuilder.buildTableSuffixExpression(nameAttr.getValue(), suffixValue, null);
		splitInfo.setSuffix(suffixValue);
		splitInfo.setDsName(dataSourceValue);
		
		rule.setSplitInfo(splitInfo);
		
		tableRule.addRule(rule);
	}
	
	/**
	 * The match is trimmed and case-insensitive, so " Simple " counts; a missing style element
	 * means the normal layout.
	 */
	private boolean isSimpleStyle(Element style){
		if(style!=null&&style.getTextTrim().toLowerCase().equals(SIMPLE_STYLE)){
			return true;
		}
		return false;
	}
	
	/**
	 * Loads functions.xml and then tableRules.xml through the context class loader and prints the
	 * rule names of one table. It sets the function file itself, since the DAL-level order check
	 * is not involved here.
	 */
	public static void main(String[] args) {
		DALConfiguration config = new DALConfiguration();
		config.setRouteRuleFile("tableRules.xml");
		config.setFunctionFile("functions.xml");
		
		DefaultFunctionXMLParser functionParser = new DefaultFunctionXMLParser();
		InputStream fis = Thread.currentThread().getContextClassLoader().getResourceAsStream("functions.xml");
		functionParser.parse(fis, config);
		

		DefaultTableRuleXMLParser parser = new DefaultTableRuleXMLParser();
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("tableRules.xml");
        parser.parse(is, config);
        
        TableRule tr = config.getTableRule("MOBILEBE", "TEST_1");
        List<Rule> rules = tr.getRules();
        for(Rule r:rules){
        	System.out.println(r.getName());
        }
	}

}

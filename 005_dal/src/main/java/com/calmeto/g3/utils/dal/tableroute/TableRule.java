/*
 * Holds the split rules configured for one table name and picks which of them apply to a parsed
 * statement. addRule rejects a rule whose suffix duplicates one already held, and links the rule
 * back to this table rule. matchRule filters the rules by the parsed table name and by each rule's
 * criterion, and returns a fresh list the caller owns. Adding, removing and matching synchronize
 * on the instance, while getRules hands out the live list.
 */
package com.calmeto.g3.utils.dal.tableroute;

import com.calmeto.g3.utils.dal.exception.TableRuleParseException;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.tableroute.sql.SqlParserResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableRule{
    private  String name;
    private  String schema;
    private  List<Rule> rules;
    
    public TableRule(String name, String schema){
        this.name = name;
        this.schema = schema;
        rules = new ArrayList<Rule>();
    }
    
    public String getName(){
        return this.name;
    }
   
    public String getSchema() {
		return schema;
	}

	/**
	 * Each rule's split info must be set before it is added, since checkRule reads both suffixes.
	 */
	public synchronized void addRule(Rule rule) {
    	    checkRule(rule);
    	    rule.setTableRule(this);
    	    this.rules.add(rule);
    }
    
    /**
     * Throws IndexOutOfBoundsException when no rule has been added.
     */
    public synchronized  Rule getLastRule() {
        return rules.get(rules.size() -1);
    }
    
    public synchronized  void removeFirstRule() {
        rules.remove(0);
    }
    
    public List<Rule> getRules() {
    	    return  this.rules;
    }
    
    /**
     * Shallow copy: the list is new but holds the same Rule objects.
     */
    public List<Rule>  getCopiedRules() {
        List<Rule> copy = new ArrayList<Rule>();
        copy.addAll(rules);
        return copy;
    }
    
    private void checkRule(Rule rule) {
        for (int i=0; i< rules.size(); i++) {
            Rule r = rules.get(i);
            if (r.getSuffix().equals(rule.getSuffix()))
                throw  new TableRuleParseException(new StringBuilder().append("suffix tag in Rule tag can not be dulplicated. [TableRule: ").append(getWholeTableRuleName()).append(" ; Rule: ").append(rule.getName()).append(" ]").toString());
        }
    }
    
    public String getWholeTableRuleName() {
    	    return new StringBuilder().append(this.getSchema()).append(".").append(this.getName()).toString();
    }

    public List<Rule> matchRule(Object parameter, SqlParserResult result, DefaultStatementMapper ms, DALSessionRequest request) {
        List<Rule> rules = new ArrayList<Rule>();
        this.doMatchRule(parameter, result, request, ms, rules, false);
        return rules;
    }
    
    /**
     * matchRule always calls this with noMatch false; the true branch would keep rules whose
     * columns resolve, whatever the criterion says.
     */
    private synchronized List<Rule> doMatchRule(Object parameter, SqlParserResult result, 
    		DALSessionRequest request, DefaultStatementMapper ms, List<Rule> rules, 
    		boolean noMatch) {
    	    // Only the parse result's main table name is compared, so nothing is added when it
    	    // differs from this rule's name.
    	    if (this.matchTable(result.getSchema(), result.getTableName())) {
            Iterator<Rule> iter = this.rules.iterator();
            while (iter.hasNext()) {
                Rule r = iter.next();
                if (!noMatch) {
                	    // Outside inserts, between-and rules are taken without being evaluated;
                	    // inserts evaluate every rule.
                	    if (!request.isInsertStatement()) {
                		    if (r.isBetweenAndExpression()) {
                			    rules.add(r);
                			    continue;
                		    }
                	    }
                		MatchResult matchResult = r.getMatchResult(ms, result, parameter);            	
                		if (matchResult.isRuleMatched()) {
                		    rules.add(r);
                		}
                } else {
                		MatchResult matchResult = r.getMatchResult(ms, result, parameter);
                		if (matchResult.isColumnMatched()) {
                		    rules.add(r);
                		}
                }
            }
        }
        
        return rules;
    }    
    
    /**
     * The schema is ignored; names are compared trimmed and case-insensitively, so " Orders"
     * matches "ORDERS".
     */
    public boolean matchTable(String schema, String tableName){
        if(tableName == null) {
            return false;
        } else{
            return name.trim().toUpperCase().equals(tableName.trim().toUpperCase());
        }
    }
}

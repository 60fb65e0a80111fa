/*
 * Keeps monthly date-range table rules rolling forward: each pass walks every TableRule in the
 * shared map, finds the rule whose range holds the current time, appends a rule one month later
 * when that match is near the end of the list, and drops the oldest rule once the match sits past
 * the kept length. The map and its TableRule objects are shared with the caller and changed in
 * place. The loop runs until setInterrupted(true) is called, sleeping interval milliseconds
 * between passes.
 */
package com.calmeto.g3.utils.dal.tableroute;

import com.calmeto.g3.utils.common.DateUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.dal.tableroute.expression.BetweenAndCriterion;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * dal表规则维护线程，按间隔定期维护日期规则
 * 
 */
public class TableRuleThread extends Thread {
	private final static Logger logger = LoggerFactory.getLogger(TableRuleThread.class);
	private Map<String, TableRule> tableRuleMap;
	private long length;
	private long interval;
	/**
	 * volatile so that setInterrupted called from another thread is seen by run; the flag is
	 * checked only at the top of each pass, so a pass and its sleep finish first.
	 */
	private volatile boolean interrupted;
	
	public TableRuleThread(String name, long interval, Map<String, TableRule> tableRuleMap, long length){
		super(name);
		this.tableRuleMap = tableRuleMap;
		// Stored as a count of monthly rules: each added rule is one month after the last, so
		// length 2 keeps up to 24 rules before the oldest is dropped.
		this.length = length * 12;
		this.interval = interval;
	}
	
	public void run() {
		while (!interrupted) {
			try {
				maintainTableRule();
				
				Thread.sleep(interval);
			} catch(Exception ex) {
				logger.error("maintain tableRule occur error. please check tableRule datas. causedBy: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * 维护每一个Table规则，添加新的规则，移除旧的规则
	 * <p> 只对时间规则生效 
	 */
	private void maintainTableRule() {
		Iterator<Map.Entry<String, TableRule>> iter = tableRuleMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, TableRule> entry = iter.next();
			TableRule tableRule = entry.getValue();
			List<Rule> rules = tableRule.getRules();
			// Only tables whose first rule is a date range rule are maintained; empty or null rule
			// lists are skipped. A failing table is logged, and the pass goes on to the next one.
			try {
				if (checkRule(rules)) {
					maintainRules(tableRule, rules);
				}
			} catch (Exception ex) {
				logger.error("maintain tableRule occur error. please check tableRule datas. causedBy: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * 执行table规则维护
	 * @param tableRule
	 * @param rules
	 */
	private void maintainRules(TableRule tableRule, List<Rule> rules) {
		Date currentDate = new Date();
		//1 找到与当前时间匹配的规则
		int index = getIndex(currentDate, rules);
		// When no rule covers the current time (index -1), the table is left as it is.
		if (index >= 0) {
			Rule lastRule = tableRule.getLastRule();
			//2 添加到末尾
			if (rules.size() - 1 - index <= 1 && isDateRangeRule(lastRule)) { //只有日期规则才会添加
				Rule newRule = createNewRule(lastRule);
				tableRule.addRule(newRule);
			}
			
			//3 移除首部
			if(index + 1 > length && isDateRangeRule(lastRule)) {  //与当前时间匹配的规则序号超过保留长度时，移除最早的日期规则
				tableRule.removeFirstRule();
			}
		}
	}
	
	/**
	 * 创建新的Rule
	 * @param lastRule
	 * @return
	 */
	private Rule createNewRule(Rule lastRule) {
		Rule newRule = new Rule();
		newRule.setStyle(lastRule.getStyle());
		newRule.setParameters(lastRule.getRawParameters());
		newRule.setRawParameters(lastRule.getRawParameters());
		newRule.setTableRule(lastRule.getTableRule());
		//命名规则
		String newRuleName = ExpressionBuilder.buildRuleNameExpression(lastRule.getName());
		newRule.setName(newRuleName);
		//创建规则表达式
		newRule.setExpression(createNewRuleExpression(lastRule));
		//table suffix
		TableSplitInfo splitInfo = new TableSplitInfo();
		String tableSuffix = ExpressionBuilder.buildTableSuffixExpression(lastRule.getName(), lastRule.getSuffix(), 1);
		splitInfo.setSuffix(tableSuffix);
		splitInfo.setDsName(lastRule.getDsName());
		newRule.setSplitInfo(splitInfo);
		return newRule;
	}
	
	/**
	 * 创建新的rule表达式，起止日期各后移一个月
	 * @param lastRule
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private String createNewRuleExpression(Rule lastRule) {
		// The casts assume lastRule holds a date BetweenAndCriterion, which maintainRules checks
		// with isDateRangeRule before calling; getTarget gives the range start and getAnd its end.
		BetweenAndCriterion betweenAnd = (BetweenAndCriterion) lastRule.getExpression().getCriterion();
		Date start = (Date) betweenAnd.getTarget();
		Date end = (Date) betweenAnd.getAnd();
		
		Date newStart = DateUtils.addMonths(start, 1);
		Date newEnd = DateUtils.addMonths(end, 1);
		
		return ExpressionBuilder.buildDateRangeExpression(
				lastRule, newStart, newEnd);
	}
	
	/**
	 * 判断是否是时间规则
	 * @param rule
	 * @return
	 */
	private boolean isDateRangeRule(Rule rule) {
		if (rule.isBetweenAndExpression() && rule.getExpression().isDateType()) 
			return true;
		
		return false;
	}
	
	
	/**
	 * 查找当前时间匹配的rule的index
	 * @param currentDate
	 * @param rules
	 * @return
	 */
	private int getIndex(Date currentDate, List<Rule> rules) {
		int index = -1;
		// Parameters are built once from the first rule's parameter names, each bound to the
		// current time, and reused for every rule; the first rule in list order whose criterion
		// passes wins.
		List<Parameter> params = createParameters(currentDate, rules.get(0));
					
		for (int i = 0; i < rules.size(); i++) {
			Rule r = rules.get(i);
			if (r.getExpression().getCriterion().evaluate(params)) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	
	/**
	 * 创建parameters值，参数共用当前时间
	 * @param currentDate
	 * @param rule
	 * @return
	 */
	private List<Parameter> createParameters(Date currentDate, Rule rule) {
		List<Parameter> parameters = new ArrayList<Parameter>();
		List<String> pList = rule.getParameters();
		for (String p : pList) {
			Parameter param = new Parameter(p, currentDate);
			parameters.add(param);
		}
		
		return parameters;
	}
	
	/**
	 * tableRule规则维护校验
	 * <p> rule数量大于0、rule类型为日期时间规则
	 * @param rules
	 * @return
	 */
	private boolean checkRule(List<Rule> rules) {
		if (rules != null && rules.size() > 0) {
			Rule r = rules.get(0);
			return isDateRangeRule(r);
		}
		
		return false;
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}
	
}

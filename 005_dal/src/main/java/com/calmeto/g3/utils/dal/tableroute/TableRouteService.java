/*
 * Routes one mapped statement to the split rules that apply. routeTable filters the raw SQL and
 * writes it back, unwraps paging parameters, and parses the SQL. Routing then looks up the table
 * rule for the parsed table, matches its rules, and records the outcome in a TableRouteResult
 * according to how many rules matched. Joins gather the table rules of the main and joined tables
 * and require them to share split key and data source. They route on the first of those rules and
 * copy each chosen rule's suffix and data source into a JoinRouteRule. All methods are static and
 * share no state beyond the logger.
 */
package com.calmeto.g3.utils.dal.tableroute;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.exception.TableRouteException;
import com.calmeto.g3.utils.dal.page.Page;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.tableroute.filter.SQLFilter;
import com.calmeto.g3.utils.dal.tableroute.filter.SQLFilters;
import com.calmeto.g3.utils.dal.tableroute.sql.JoinInfo;
import com.calmeto.g3.utils.dal.tableroute.sql.SqlParser;
import com.calmeto.g3.utils.dal.tableroute.sql.SqlParserResult;
import com.calmeto.g3.utils.dal.tableroute.sql.SqlParsers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableRouteService {
	
	private static Logger logger = LoggerFactory.getLogger(TableRouteService.class);

	public static TableRouteResult routeTable(DALConfiguration config,
			DefaultStatementMapper ms, Object parameter, DALSessionRequest request) {

		SQLFilter sqlFilter = SQLFilters.newSQLFilter(config);
		// The filtered SQL replaces the mapper's raw statement before parsing, so the parser and
		// every later step see only the filtered text.
		ms.setRawStatement(sqlFilter.filter(ms.getRawStatement()));

		SqlParser sqlParser = SqlParsers.createSqlParser(request.getType());

		// Paging requests carry a Page; rules are matched against its inner params, not against
		// the Page itself.
		Object param = transformParameter(request, parameter);
		SqlParserResult parseResult = sqlParser.parseSql(ms, param);

		// Timing covers routing only, not filtering or parsing, and is logged at debug level.
		long startTime = System.currentTimeMillis();
		TableRouteResult result = doRouteTable(config, parseResult, ms, param, request);
		logger.debug(new StringBuilder().append("route table time(ms)[ sql: ").append(ms.getRawStatement()).append("]: ").append(System.currentTimeMillis() - startTime).toString());

		return result;
	}

	private static Object transformParameter(DALSessionRequest request,
			Object parameter) {
		if (request.isPaging()) {
			Page p = (Page) parameter;
			return p.getParams();
		} else {
			return parameter;
		}
	}

	private static TableRouteResult doRouteTable(DALConfiguration config,
			SqlParserResult parseResult, DefaultStatementMapper ms,
			Object parameter, DALSessionRequest request) {
		// Non-join statements route on the parsed main table.
		if (parseResult.isJoin()) {
			return doRouteTableForJoin(config, parseResult, ms, parameter, request);
		} else {
			TableRouteResult routeResult = new TableRouteResult();
			routeResult.setSqlParserResult(parseResult);
			innerDoRouteTable(config, parseResult, ms, routeResult, parameter, request, parseResult.getSchema(), parseResult.getTableName());
			return routeResult;
		}
	}

	private static TableRouteResult doRouteTableForJoin(
			DALConfiguration config, SqlParserResult parseResult, DefaultStatementMapper ms,
			Object parameter, DALSessionRequest request) {
		TableRouteResult result = new TableRouteResult();
		result.setSqlParserResult(parseResult);
		// Collects the main and joined tables that have a table rule; throws TableRouteException
		// if they disagree on split key or data source.
		List<TableRule> tableRules = getTableRules(ms.getStatementId(), config, parseResult);
		if ((tableRules != null) && (tableRules.size() > 0)) {
			JoinRouteRule joinRule = new JoinRouteRule();
			addJoinTableInfo(tableRules, joinRule);
			
			// The first entry is the main table's rule when it has one, since getTableRules adds
			// it before the joined ones.
			TableRule rule = tableRules.get(0);
			innerDoRouteTable(config, parseResult, ms, result, parameter, request, rule.getSchema(), rule.getName());
			// Runs after innerDoRouteTable so the chosen rules exist; each one supplies its suffix
			// and data source name.
			addSplitInfo(result, joinRule);		
			result.setJoinRule(joinRule);
		} else {
			// No table in the join has a rule, so the join rule stays unset and isJoin is false.
			result.setType(TableRouteResultType.NO_TABLE_RULE);
		}

		return result;
	}

	private static void addJoinTableInfo(List<TableRule> tableRules,
			JoinRouteRule joinRule) {
		Iterator<TableRule> iter = tableRules.iterator();
		while (iter.hasNext()) {
			TableRule rule = iter.next();
			joinRule.addTable(rule.getSchema(), rule.getName(), null);
		}
	}

	private static void addSplitInfo(TableRouteResult result,
			JoinRouteRule joinRule) {
		Iterator<Rule> iter = result.getRules().iterator();
		while (iter.hasNext()) {
			Rule r = iter.next();
			joinRule.addSplitInfo(r.getSuffix(), r.getDsName());
		}		
	}

	private static List<TableRule> getTableRules(String statement, DALConfiguration config, SqlParserResult parseResult) {
		List<TableRule> rules = new ArrayList<TableRule>();
		TableRule tableRule = config.getTableRule(parseResult.getSchema(), parseResult.getTableName());
		if (tableRule != null) {
			rules.add(tableRule);
		}

		Iterator<JoinInfo> joinIterator = parseResult.getJoinIterator();
		while (joinIterator.hasNext()) {
			JoinInfo join = joinIterator.next();
			tableRule = config.getTableRule(join.getSchema(), join.getTableName());
			if (tableRule != null) {
				rules.add(tableRule);
			}
		}
		checkJoinLimit(statement, rules);
		return rules;
	}

	/**
	 * Each table rule's first Rule is compared with the first Rule of the first table rule; a
	 * single table rule needs no check. Each table rule must hold at least one Rule here.
	 */
	private static void checkJoinLimit(String statement, List<TableRule> rules) {
		if (rules.size() > 1) {
			TableRule tr = rules.get(0);
			Rule r = tr.getRules().get(0);
			for (int index = 1; index < rules.size(); index ++) {
				TableRule tableRule = rules.get(index);
				Rule rule = tableRule.getRules().get(0);
				
				checkSplitKeySame(statement, tr, tableRule, r, rule);
				checkDataSourceNameSame(statement, tr, tableRule, r, rule);				
			}
		}
	}

	private static void checkSplitKeySame(String statement, TableRule tr1, 
			TableRule tr2, Rule r1, Rule r2) {
		// Keys compare case-insensitively, so "USER_ID_" and "user_id_" agree, while "user_id_"
		// and "user_id_shop_id_" do not.
		String key = r1.getParametersKey();
		String paramKey = r2.getParametersKey();
		if (!(key.toUpperCase().equals(paramKey.toUpperCase()))) {
			throw new TableRouteException(new StringBuilder().append("In join clause[").append(statement)
				.append("], split key in each table[").append(tr1.getWholeTableRuleName())
				.append(" , ").append(tr2.getWholeTableRuleName()).append(" ] is not same.").toString());
		}
	}

	private static void checkDataSourceNameSame(String statement, TableRule tr1, 
			TableRule tr2, Rule r1, Rule r2) {
		String dsName1 = r1.getDsName();
		String dsName2 = r2.getDsName();
		// Data source names also compare case-insensitively.
		if (!(dsName1.toUpperCase().equals(dsName2.toUpperCase()))) {
			throw new TableRouteException(new StringBuilder().append("In join clause[").append(statement)
				.append("], dataSource in each table[").append(tr1.getWholeTableRuleName())
				.append(" , ").append(tr2.getWholeTableRuleName()).append(" ] is not same.").toString());
		}
	}

	private static void innerDoRouteTable(DALConfiguration config,
			SqlParserResult parseResult, DefaultStatementMapper ms, TableRouteResult routeResult, 
			Object parameter, DALSessionRequest request, String tableSchema, String tableName) {

		// Looks the table rule up again by the given schema and name, which for joins belong to
		// the first table rule.
		TableRule tableRule = config.getTableRule(tableSchema, tableName);

		if (tableRule == null) {
			processHasNoTableRule(routeResult);
		} else {
			// The number of matched rules decides the outcome: none, exactly one, or two or more.
			List<Rule> rules = tableRule.matchRule(parameter, parseResult, ms, request);
			if (rules.size() == 0) {
				processHasNoRule(routeResult, tableRule, request);
			} else if (rules.size() >= 2) {
				processMultiRules(config, rules, parseResult, ms, routeResult, parameter, request);
			} else {
				processHasSingleRule(rules, routeResult);
			}

		}
	}

	private static void processHasNoTableRule(TableRouteResult routeResult) {
		routeResult.setType(TableRouteResultType.NO_TABLE_RULE);
	}

	private static void processHasNoRule(TableRouteResult routeResult,
			TableRule tableRule, DALSessionRequest request) {
		// Imperative statements leave the rules empty. Other statements fall back to every rule of
		// the table rule, copied so later changes to the result list don't alter the table rule.
		if (request.isImperativeStatement()) {
			routeResult.setType(TableRouteResultType.HAS_TABLE_RULE_BUT_NO_MATCH);
		} else {
			List<Rule> rules = tableRule.getCopiedRules();
			routeResult.setRules(rules);
			
			// Example: three rules give MULTI_RULE_WITH_NO_MATCH_RULE; one rule gives SINGLE_RULE.
			if (rules.size() > 1) {
				routeResult.setType(TableRouteResultType.MULTI_RULE_WITH_NO_MATCH_RULE);
			} else {
				routeResult.setType(TableRouteResultType.SINGLE_RULE);
			}
		}
	}

	private static void processHasSingleRule(List<Rule> rules, TableRouteResult routeResult) {
		routeResult.setType(TableRouteResultType.SINGLE_RULE);
		routeResult.setRules(rules);
	}

	private static void processMultiRules(DALConfiguration config, List<Rule> rules, 
			SqlParserResult parseResult, DefaultStatementMapper ms, TableRouteResult routeResult, 
			Object parameter, DALSessionRequest request) {		
		// GroupedRules receives routeResult and picks the final rule list from the matched rules;
		// no type is set in this method.
		GroupedRules groupedRules = new GroupedRules(rules);
		List<Rule> ruleList = groupedRules.processMultiGroup(config, parseResult, ms, parameter, routeResult, request);
		routeResult.setRules(ruleList);		
	}

}

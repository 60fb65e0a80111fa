/*
 * Runs one routed statement. It validates the route result against the request, narrows the rule
 * list of date-keyed multi-rule selects, picks a handler and wraps it with the configured
 * interceptors, then times the call. The checks and the filtering act on the route result before a
 * handler is chosen, so the handler sees the filtered rule list.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.dal.SelectMode;
import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.exception.StatementExecuteException;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.Parameter;
import com.calmeto.g3.utils.dal.tableroute.Rule;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;
import com.calmeto.g3.utils.dal.tableroute.function.FunctionRegistry;
import com.calmeto.g3.utils.dal.tableroute.sql.TargetColumn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatementExecutorService {
	private static Logger logger = LoggerFactory.getLogger(StatementExecutorService.class);
	
	public static Object executeStatement(DALConfiguration config, DefaultStatementMapper ms,
			TableRouteResult routeResult, 
			Object parameter, DALSessionRequest request){
		
		// Validation comes first, so an unknown SQL function or an unsuitable select mode throws
		// before any handler runs.
		checkRouteResult(routeResult, request);
		
		// Filtering runs before the handler is chosen and replaces the rule list held by
		// routeResult.
		filterRules(routeResult, request);
		
		RouteResultHandler handler = RouteResultHandlers.newRouteResultHandler(routeResult, request);
		// The interceptor chain wraps the handler, so interceptors run around handle(); the cast
		// assumes wrapAll returns a RouteResultHandler.
		handler = (RouteResultHandler) config.getInterceptorChain().wrapAll(handler);
		
		RouteResultHandlerParam param = RouteResultHandlerParam.instance(config, ms, routeResult, parameter, request);
		// Timing covers only the handle call, interceptors included, and is logged at debug level
		// together with the raw statement.
		long startTime = System.currentTimeMillis();
		
		Object result = handler.handle(param);
		
		logger.debug(new StringBuilder("execute statement time(ms)[ sql: ").append(ms.getRawStatement())
				.append(" ]: ").append(System.currentTimeMillis() - startTime).toString());
		
		
		return result;
	}
	

	private static void checkRouteResult(TableRouteResult routeResult, DALSessionRequest request) {
		//检查sql函数是否都有效
		checkSqlFunctionValid(routeResult);
		
		//检查request指定的selectMode是否和结果一致
		checkSelectModeValid(routeResult, request);
	}

	// 枢轴查询方式只能作用于表名规则中指定的是日期类型
	private static void checkSelectModeValid(TableRouteResult routeResult,
			DALSessionRequest request){
		
		SelectMode selectMode = request.getSelectMode();
		
		// Only the first rule's expression is tested, and a null or empty rule list passes without
		// error.
		if(selectMode!=null && !SelectMode.DEFAULT.equals(selectMode)){
			List<Rule> rules = routeResult.getRules();
			
			if(rules!=null && rules.size() > 0){
				Rule rule = rules.get(0);
				if(!rule.getExpression().isDateType()){
					throw new StatementExecuteException(new StringBuilder("pivot select mode must be suitable for Date type of split key. [tableRule: ")
							.append(rule.getTableRule().getWholeTableRuleName()).append(" ]").toString());
				}
			}
		}
	}

	private static void checkSqlFunctionValid(
			TableRouteResult routeResult) {
		List<TargetColumn> tcs = routeResult.getSqlParserResult().getTargetColumns();
		
		for(TargetColumn tc : tcs){
			String funcName = tc.getFunction();
			
			if(funcName!=null){
				// Names are trimmed and upper-cased before the lookup, so " sum " is checked as
				// "SUM".
				FunctionRegistry.checkFunctionValid("sqlFunctions", funcName.trim().toUpperCase());
			}
		}
	}


	private static void filterRules(TableRouteResult routeResult,
			DALSessionRequest request){
		// 如果是执行的select语句，需要对匹配rules进行清洁工作
		if(!request.isImperativeStatement() 
				&& routeResult.isMultiRules()){
			Rule rule = routeResult.getRules().get(0);
			// 只过滤时间类型的Tableruler，且只过滤rules是替补的情况
			if(rule.getExpression().isDateType()
					&& routeResult.getType().hasMultipleRulesFromNoMatchedRules()){
				List<Parameter> params = createCriterionParameters(rule);
				List<Rule> rules = getFilteredRules(routeResult, params);
				routeResult.setRules(rules);
			}
		}
	}

	private static List<Rule> getFilteredRules(TableRouteResult routeResult,
			List<Parameter> params) {
		int counter = 0;
		List<Rule> rules = new ArrayList<>();
		for(Rule r : routeResult.getRules()){
			// Keeps every leading rule whose criterion fails, plus the first rule whose criterion
			// passes, then stops. For rules A failing, B passing and C, the result is [A, B]; if
			// none pass, all are kept.
			if(!r.getExpression().getCriterion().evaluate(params) && counter==0){
				rules.add(r);
				continue;
			}else if(counter!=0){
				break;
			}else{
				counter++;
				rules.add(r);
			}
		}
		return rules;
	}

	private static List<Parameter> createCriterionParameters(Rule rule) {
		List<String> splitKeys = rule.getParameters();
		List<Parameter> params = new ArrayList<>();
		for(String splitKey : splitKeys){
			// Each split key is bound to the current time, so the criteria are tested against now
			// rather than against request values.
			Parameter parameter = new Parameter(splitKey, new Date());
			params.add(parameter);
		}
		return params;
	}
}

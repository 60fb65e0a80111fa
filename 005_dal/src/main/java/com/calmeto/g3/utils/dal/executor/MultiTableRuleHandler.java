/*
 * Runs a statement routed to several tables by giving the rule list to an inner handler from
 * InnerMultiTableRuleHandlerFactory, which calls back into the inherited doHandle for each table.
 * Imperative statements return the inner handler's result directly. For selects, the merged list
 * then goes through SQL function handling and, when the parse result has an order by, in-memory
 * sorting by OrderByExecutor. A select whose only column is a count function returns the
 * CounterImpl that the per-table runs filled on the request instead.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.page.CounterImpl;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.Rule;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;
import com.calmeto.g3.utils.dal.tableroute.sql.function.SqlFunctionInfo;

import java.util.List;

public class MultiTableRuleHandler extends NoOrSingleTableRuleHandler {

  @Override
  public Object handle(RouteResultHandlerParam param) {
    if (param.getRequest().isImperativeStatement()) {
      // Imperative statements skip all result merging; isContinue is passed as true, so the inner
      // handler is not asked to stop at the first table that returns something.
      return processMultiStatement(param.getConfig(), param.getRouteResult(), param.getParameter(), param.getRequest(),
          param.getMs(), true);
    } else {
      Object value = handleMultiStatementForSelectClause(param.getConfig(), param.getMs(), param.getRouteResult(),
          param.getParameter(), param.getRequest());
      // 如果单独是一个count(*)函数的话，返回的是请求上登记的CounterImpl
      if (isOnlyCountStatement(param.getRequest(), param.getRouteResult())) {
        // The merged list is dropped here because each doHandle call already added its table's
        // total to the request's counter through afterExecuteInnerStatement.
        value = param.getRequest().getExtData("count", CounterImpl.class.getName());
      }
      return value;
    }
  }

  /**
   * 该方法处理多表select语句.<br/>
   * 汇总各表的结果后，再处理复杂函数和order by指定字段.
   */
  private Object handleMultiStatementForSelectClause(DALConfiguration config, DefaultStatementMapper ms,
      TableRouteResult routeResult, Object parameter, DALSessionRequest request) {

    // The cast expects the inner handler to return a List. getMultiStatementResult is the hook a
    // subclass can override to change how per-table results are gathered.
    List<Object> objs = (List<Object>) getMultiStatementResult(config, routeResult, parameter, request, ms);
    // ==================================复杂函数处理
    SqlFunctionInfo info = SqlFunctionInfo.instance(ms, routeResult.getSqlParserResult().getTargetColumns());
    // Function handling runs before ordering, so the sort works on the list the function executor
    // returns, not on the raw per-table rows.
    if (info.hasFunc()) {
      WithSqlFunctionMultiSelectExecutor withSqlFuncExecutor = WithSqlFunctionMultiSelectExecutors.newExecutor();
      objs = withSqlFuncExecutor.executeWithSqlFunc(config, ms, info, objs);
    }
    // ==================================order by指定字段处理
    // 目前排序只支持select，而且order by的字段必须在结果集中
    if (routeResult.getSqlParserResult().isOrderBy()) {
      objs = OrderByExecutor.handleOrderBy(routeResult, ms, objs);
    }
    return objs;
  }

  protected Object getMultiStatementResult(DALConfiguration config, TableRouteResult routeResult, Object parameter,
      DALSessionRequest request, DefaultStatementMapper ms) {
    return processMultiStatement(config, routeResult, parameter, request, ms, true);
  }

  protected Object processMultiStatement(DALConfiguration config, TableRouteResult routeResult, Object parameter,
      DALSessionRequest request, DefaultStatementMapper ms, boolean isContinue) {
    List<Rule> rules = routeResult.getRules();
    // The factory receives this handler so the inner handler can call its doHandle once per rule.
    InnerMultiTableRuleHandler innerHandler = InnerMultiTableRuleHandlerFactory.createInnerMultiTableRuleHandler(
        config, request, rules, this);
    return innerHandler.innerProcessMultiStatement(config, routeResult, parameter, request, ms, isContinue);
  }
}

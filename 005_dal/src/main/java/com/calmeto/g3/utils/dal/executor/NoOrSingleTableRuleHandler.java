/*
 * Executes a statement against one data source: the session's own, or, for a single-rule route,
 * the rule's data source with its table suffix. handle fills a SplitParam. doHandle, which the
 * multi-table handlers also call once per rule, makes a suffixed statement id, writes it into slot
 * 0 of the request's parameter values, and invokes the request's method by reflection on the
 * UnitOfWork for that data source. When the select's only column is a count function, a
 * CounterImpl kept in the request's ext data under "count" collects one total per physical table
 * and is returned in place of the raw result.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.page.CounterImpl;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.support.ReflectionUtil;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.Rule;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResultType;
import com.calmeto.g3.utils.dal.tableroute.sql.TableInfo;
import com.calmeto.g3.utils.dal.tableroute.sql.TargetColumn;
import com.calmeto.g3.utils.dal.unitofwork.UnitOfWork;
import com.calmeto.g3.utils.dal.unitofwork.UnitOfWorkManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 这是处理无分表规则和单个suffix的实现.
 */
public class NoOrSingleTableRuleHandler implements RouteResultHandler {

  private static Logger logger = LoggerFactory.getLogger(NoOrSingleTableRuleHandler.class);

  /**
   * A route without rules keeps the session's data source and the original statement id.
   */
  @Override
  public Object handle(RouteResultHandlerParam param) {
    //准备分表参数
    SplitParam splitParam = new SplitParam();
    // The session data source is the default; setSplitParam replaces it only for a SINGLE_RULE
    // route.
    splitParam.setDataSource((DataSource) param.getRequest().getExtData("session", DataSource.class.getName()));

    TableRouteResult routeResult = param.getRouteResult();
    setSplitParam(routeResult, splitParam);

    Object value = doHandle(param.getConfig(), splitParam, param.getParameter(), param.getRequest(), param.getMs(),
        routeResult);

    // 如果单独是一个count(*)函数的话，返回的是请求上登记的CounterImpl
    if (isOnlyCountStatement(param.getRequest(), routeResult)) {
      // Callers of a count-only query therefore get the CounterImpl rather than the query's own
      // result.
      value = param.getRequest().getExtData("count", CounterImpl.class.getName());
    }
    return value;
  }

  protected Object doHandle(DALConfiguration config, SplitParam splitParam, Object parameter,
      DALSessionRequest request, DefaultStatementMapper ms, TableRouteResult routeResult) {
    //get UnitofWork 注意这里是关键点
    UnitOfWork unitOfWork = UnitOfWorkManager.getUnitOfWork(config, splitParam.getDataSource());

    // The id is resolved before the lock because beforeExecuteInnerStatement needs it to rewrite
    // parameter slot 0.
    String statementId = splitStatement(config, splitParam, parameter, request, ms);

    Object[] paramValues;
    // Pool tasks share the request, so each takes its own statement's values while it holds it.
    synchronized (request) {
      beforeExecuteInnerStatement(statementId, request, ms, routeResult, splitParam);
      paramValues = request.paramValues();
    }

    long startTime = System.currentTimeMillis();
    // The UnitOfWork method named by the request gets the rewritten values, so the call hits the
    // suffixed statement. The result is passed on unchanged unless the query is count-only.
    Object value = ReflectionUtil.executeMethod(unitOfWork, request.getMethodName(), paramValues,
        request.paramTypes());
    logger.debug("execute UnitOfWork method time(ms) [ method: " + request.getMethodName() + " sql: "
        + ms.getRawStatement() + "]: " + (System.currentTimeMillis() - startTime));
    return afterExecuteInnerStatement(value, request, ms, routeResult, splitParam);
  }

  private void setSplitParam(TableRouteResult routeResult, SplitParam splitParam) {
    if (TableRouteResultType.SINGLE_RULE.equals(routeResult.getType())) {
      // Only the first rule is read, which fits a single-rule route. Join routes also keep the
      // joined tables so getTableInfo can name the counted table after the first of them.
      Rule rule = routeResult.getRules().get(0);
      splitParam.setDataSource(rule.getDs());
      if (routeResult.isJoin()) {
        splitParam.setJoin(routeResult.isJoin());
        splitParam.setTables(routeResult.getJoinRouteRule().getTables());
      }
      splitParam.setSuffix(rule.getSuffix());
    }
  }

  /**
   * 有suffix时生成分表后的新statementId，否则使用原statementId.
   */
  private String splitStatement(DALConfiguration config, SplitParam splitParam, Object parameter,
      DALSessionRequest request, DefaultStatementMapper ms) {
    long startTime = System.currentTimeMillis();
    String statementId = ms.getStatementId();
    if (splitParam.hasSuffix()) {
      // The UnitOfWorkFactory builds the per-suffix statement from the ORM config file, the
      // original id, the request type and the whole SplitParam.
      statementId = config.getUnitOfWorkFactory().getNewStatement(config.getOrmConfigFile(), ms.getStatementId(),
          request.getType(), splitParam);
    }
    logger.debug("get new statement time(ms)[ sql: " + ms.getRawStatement() + "] :"+(System.currentTimeMillis() - startTime));
    return statementId;
  }

  /*1.设置新的param values*/
  protected void beforeExecuteInnerStatement(String statementId, DALSessionRequest request, DefaultStatementMapper ms,
      TableRouteResult routeResult, SplitParam splitParam) {
    // 设置新的parameter
    request.setParameterValues(getParamValues(request, statementId));
    // The check runs on every call, so each table's run first makes sure the shared counter
    // exists.
    if (isOnlyCountStatement(request, routeResult)) {
      beforeExecuteInnerStatementForCount(request);
    }
  }

  /**
   * 如果还没有CounterImpl，则创建一个并注册到DALSessionRequest上.
   * 
   * @param request
   */
  private void beforeExecuteInnerStatementForCount(DALSessionRequest request) {
    CounterImpl counter = (CounterImpl) request.getExtData("count", CounterImpl.class.getName());
    // The counter is created only once per request, so later tables find it and add to it, and
    // totals from every routed table build up in one object. doHandle calls this while holding the
    // request lock, so two tasks cannot both see null there.
    if (counter == null) {
      counter = new CounterImpl(request.getSql());
      request.addExtData("count", CounterImpl.class.getName(), counter);
    }
  }

  protected Object afterExecuteInnerStatement(Object value, DALSessionRequest request, DefaultStatementMapper ms,
      TableRouteResult routeResult, SplitParam splitParam) {
    if (isOnlyCountStatement(request, routeResult)) {
      return afterExecuteInnerStatementForCount(value, request, routeResult, splitParam);
    }
    return value;
  }

  private Object afterExecuteInnerStatementForCount(Object value, DALSessionRequest request,
      TableRouteResult routeResult, SplitParam splitParam) {
    Integer total = getCount(value, routeResult);

    // Each table's count is recorded under its physical table name; see getTableInfo.
    TableInfo tableInfo = getTableInfo(routeResult, splitParam);

    CounterImpl counter = (CounterImpl) request.getExtData("count", CounterImpl.class.getName());
    counter.addTableInfoCount(tableInfo, total);

    return value;
  }

  /**
   * Reads a count from one table's result. For a Map, the value of the first target column alias
   * that is non-null is parsed, e.g. {cnt=42} with alias cnt gives 42; if every alias is null, the
   * count is 0. An Integer is used as is. A Long goes through its string form, so a value above
   * Integer.MAX_VALUE throws NumberFormatException. Any other type logs a warning and counts as 0.
   */
  private Integer getCount(Object value, TableRouteResult routeResult) {
    Integer total = 0;
    //1.是基本类型的int 或者long可以直接parse即可
    if (value.getClass().isPrimitive()) {
      total = Integer.parseInt(value.toString());
    } else {
      //2.是Map类型的value，取第一个有值的目标列
      if (value instanceof Map) {
        Map map = (Map) value;
        List<TargetColumn> tcs = routeResult.getSqlParserResult().getTargetColumns();
        for (TargetColumn tc : tcs) {
          String alias = tc.getAlias();
          Object v = map.get(alias);
          if (v != null) {
            total = Integer.parseInt(v.toString());
            break;
          }
        }
      } else if (value instanceof Integer) {//3.Integer or Long
        total = (Integer) value;
      } else if (value instanceof Long) {
        total = Integer.valueOf(String.valueOf(value));
      } else {
        logger.warn("the result type is not compatible. we expect Integer, int, Long, long, map. but real type is "
            + value.getClass().getName() + ", so default we return 0");
      }
    }
    return total;
  }

  /**
   * Joined queries are counted under the schema and name of the first joined table, single-table
   * ones under the parsed schema and table. A non-null suffix is appended, e.g. t_user with _1
   * gives t_user_1.
   */
  protected TableInfo getTableInfo(TableRouteResult routeResult, SplitParam splitParam) {
    TableInfo tableInfo = new TableInfo();
    String tableName = null;
    // joined query
    if (splitParam.isJoin()) {
      TableInfo table = splitParam.getTables().get(0);
      tableInfo.setSchema(table.getSchema());
      tableName = table.getTableName();
    } else {// single query
      tableInfo.setSchema(routeResult.getSqlParserResult().getSchema());
      tableName = routeResult.getSqlParserResult().getTableName();
    }
    //加上suffix
    if (splitParam.getSuffix() != null) {
      tableName += splitParam.getSuffix();
    }
    tableInfo.setTableName(tableName);
    return tableInfo;
  }

  protected boolean isOnlyCountStatement(DALSessionRequest request, TableRouteResult routeResult) {
    boolean result = false;
    List<TargetColumn> tcs = routeResult.getSqlParserResult().getTargetColumns();
    // Imperative statements never count. The select must have exactly one target column and it
    // must be a count function, so count(*) together with any other column does not qualify.
    if (!request.isImperativeStatement() && tcs.size() == 1) {
      TargetColumn tc = tcs.get(0);
      if (tc.isCountFunction()) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Builds a copy with slot 0 replaced, e.g. [oldId, p1, p2] with newStatement newId gives [newId,
   * p1, p2]; the request's own list is not changed. A null newStatement returns the request's list
   * itself.
   */
  protected List<Object> getParamValues(DALSessionRequest request, String newStatement) {
    //newStatement如果不为null，那么就需要修改request中的statementId为newStatement
    if (newStatement != null) {
      List<Object> values = new ArrayList<Object>();
      values.add(newStatement);//第一个肯定是statementId
      List<Object> oldValues = request.getParameterValues();
      //将所有的参数添加到values中，除了statementId，这里就是修改statementId的地方
      for (int i = 1; i < oldValues.size(); i++) {
        values.add(oldValues.get(i));
      }
      return values;
    }
    return request.getParameterValues();
  }
}

/*
 * Executes a multi-table route one rule at a time, in the route's rule order. Each rule runs
 * through the owning MultiTableRuleHandler's doHandle with a SplitParam built from that rule. The
 * results are gathered into one list through CollectionUtil.addTo. When isContinue is false, the
 * loop stops after the first rule that returns a non-empty collection or a non-null value.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.Rule;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;
import com.calmeto.g3.utils.dal.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class NormalInnerMultiTableRuleHandler implements InnerMultiTableRuleHandler {

  private MultiTableRuleHandler handler;

  public NormalInnerMultiTableRuleHandler(MultiTableRuleHandler handler) {
    this.handler = handler;
  }

  @Override
  public Object innerProcessMultiStatement(DALConfiguration config, TableRouteResult routeResult, Object parameter,
      DALSessionRequest request, DefaultStatementMapper ms, boolean isContinue) {

    List<Object> values = new ArrayList<Object>();

    Iterator<Rule> iter = routeResult.getRules().iterator();

    while (iter.hasNext()) {
      Rule rule = iter.next();

      //准备参数
      SplitParam splitParam = createSplitParam(routeResult, rule);
      
      //调用内部处理
      Object value = handler.doHandle(config, splitParam, parameter, request, ms, routeResult);

      //add the values
      CollectionUtil.addTo(value, values);
      //是否继续
      if (!isContinues(isContinue, value)) {
        break;
      }
    }
    return values;
  }

  /**
   * Here the data source always comes from the rule, never from the session. Join routes add the
   * joined tables so the counter is keyed by the first of them.
   */
  protected SplitParam createSplitParam(TableRouteResult routeResult, Rule rule) {
    SplitParam splitParam = new SplitParam();
    splitParam.setDataSource(rule.getDs());
    splitParam.setSuffix(rule.getSuffix());
    /*join*/
    if (routeResult.isJoin()) {
      splitParam.setJoin(routeResult.isJoin());
      splitParam.setTables(routeResult.getJoinRouteRule().getTables());
    }
    return splitParam;
  }

  /**
   * Returns true to keep going. With isContinues false, rules A, B and C where A returns an empty
   * list and B returns one row stop after B, so C never runs. A null result or an empty collection
   * lets the loop continue.
   */
  private boolean isContinues(boolean isContinues, Object value) {
    if (!isContinues) {
      if (value instanceof Collection) {
        Collection c = (Collection) value;
        if (c != null && c.size() > 0) {
          return false;
        }
      } else {
        if (value != null) {
          return false;
        }
      }
    }
    return true;
  }

  protected MultiTableRuleHandler getHandler() {
    return handler;
  }
}

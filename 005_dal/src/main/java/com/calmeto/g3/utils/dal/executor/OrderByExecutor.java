/*
 * Sorts a merged multi-table select result in memory by the order by columns from the parse
 * result. For each column, it maps the column name to a mapper property and wraps every row in a
 * map that holds that property's value and, under old_object, the row itself. It then sorts the
 * wrappers with SortAlgorithm.bubbleSort and unwraps them into a new list.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.support.ReflectionUtil;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;
import com.calmeto.g3.utils.dal.tableroute.sql.OrderByPair;
import com.calmeto.g3.utils.dal.tableroute.sql.SqlParserResult;
import com.calmeto.g3.utils.dal.utils.SortAlgorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrderByExecutor {
  private static final String OLD_OBJECT = "old_object";

  /**
   * An empty order by list returns objs unchanged.
   */
  public static List<Object> handleOrderBy(TableRouteResult routeResult, DefaultStatementMapper ms, List<Object> objs) {

    SqlParserResult parseResult = routeResult.getSqlParserResult();
    List<OrderByPair> pairs = parseResult.getObPair();

    // Pairs are applied from the last declared to the first, and each one stably re-sorts the list
    // produced by the previous pair, so the first declared column ends up the primary key.
    for (int i = pairs.size() - 1; i >= 0; i--) {
      OrderByPair pair = pairs.get(i);

      objs = doHandleOrderBy(pair, ms, objs);
    }

    return objs;
  }

  private static List<Object> doHandleOrderBy(OrderByPair pair, DefaultStatementMapper ms, List<Object> objs) {

    // Rows are read through the getter for this property, not by column name, so the column must
    // map to a property the row objects have.
    String property = ms.getProperty(pair.getColumnName());


    //create dataset
    List<Map> pairs = createProperyValuePairList(property, ms, objs);

    //sort it
    SortAlgorithm.bubbleSort(pairs, property, pair.isAsc());

    //create result
    return createOrderByResult(pairs);
  }

  public static List<Map> createProperyValuePairList(String property, DefaultStatementMapper ms, List<Object> objs) {
    List<Map> pairs = new ArrayList<Map>();
    Iterator<Object> iter = objs.iterator();
    while (iter.hasNext()) {
      Object row = iter.next();
      // The getter is looked up by field name, and its value is what the sort compares.
      Object propertyValue = ReflectionUtil.executeGetterMethodByField(row, property, null);

      Map propertyValueMap = new HashMap();
      propertyValueMap.put(property, propertyValue);
      propertyValueMap.put(OLD_OBJECT, row);
      pairs.add(propertyValueMap);
    }
    return pairs;
  }

  /**
   * Returns the rows in the wrappers' sorted order as a new list; an empty input gives an empty
   * list.
   */
  public static List<Object> createOrderByResult(List<Map> pairs) {
    List<Object> objs = new ArrayList<Object>();
    Iterator<Map> iter = pairs.iterator();
    while (iter.hasNext()) {
      Map pair = iter.next();
      objs.add(pair.get(OLD_OBJECT));
    }
    return objs;
  }
}

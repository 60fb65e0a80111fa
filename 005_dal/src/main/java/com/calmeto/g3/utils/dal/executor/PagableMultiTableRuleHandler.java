/*
 * Runs one paged query across several routed sub-tables as if they were a single table. First it
 * checks that the order-by columns belong to the rule's parameters. It then reorders the rules by
 * the split key's sort direction. locate sums per-table row counts to find the table and row where
 * the page offset falls, and keeps that position in a PageDiff under the request's "paging" ext
 * data. The read loop then queries one table at a time: the before-hook turns PageDiff into the
 * statement's offset and limit, and the after-hook either records row counts while the locate flag
 * is set or moves PageDiff on to the next table, until the page is full or no table remains.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.exception.StatementExecuteException;
import com.calmeto.g3.utils.dal.page.Counter;
import com.calmeto.g3.utils.dal.page.CounterImpl;
import com.calmeto.g3.utils.dal.page.Page;
import com.calmeto.g3.utils.dal.page.PageQueryResult;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.Rule;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;
import com.calmeto.g3.utils.dal.tableroute.sql.OrderByPair;
import com.calmeto.g3.utils.dal.tableroute.sql.TableInfo;
import com.calmeto.g3.utils.dal.tableroute.sql.function.SqlFunctionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the parent's Page handling but overrides both hooks so each sub-table call yields a plain
 * row list rather than a PageQueryResult, letting rows from several tables be concatenated into
 * one page.
 */
public class PagableMultiTableRuleHandler extends PagableNoOrSingleTableRuleHandler {
    @Override
    public Object handle(RouteResultHandlerParam param) {
        // Rules are checked and reordered before handlePagableCore because locate and the read
        // loop address tables by their index in this list, so this order decides which table's
        // rows fill the page first.
        TableRouteResult routeResult = param.getRouteResult();
        // throws StatementExecuteException when order by columns don't match the rule
        checkOrderByRule(routeResult, param.getMs());
        // order columns rule
        orderByRules(routeResult);
        // Rows from each table are appended here in the order the tables are read.
        List<Object> results = new ArrayList<Object>();
        // 该方法完成根据偏移量(Page)从子表中获取指定范围内的数据，并将获得的数据以及统计等信息放置到DALSessionRequest，以备后用。
        handlePagableCore(param, results);
        // aggregate functions and order by
        results = processFunctionAndOrderBy(param.getConfig(), param.getMs(), param.getRouteResult(), results);
        // create new PageQueryResult
        return createPageQueryResult(param.getRequest(), results);
    }

    /**
     * order by rules based on order by columns of sql, order by rules for two types: <br />
     * 1. column is first suffix column, ASC order 2. column is first suffix column, DESC order
     */
    private void orderByRules(TableRouteResult routeResult) {
        List<OrderByPair> obPairs = routeResult.getSqlParserResult().getObPair();
        if (obPairs != null && obPairs.size() > 0) {
            // Only the first rule's first parameter serves as the split key.
            Rule rule = routeResult.getRules().get(0);
            String splitKey = rule.getParameters().get(0);
            // The first order-by column equal to the split key, ignoring case and surrounding
            // spaces, sets the direction and later columns are not looked at; with no match the
            // rules keep their routed order.
            for (OrderByPair pair : obPairs) {
                if (pair.getColumnName().trim().toUpperCase().equals(splitKey.trim().toUpperCase())) {
                    doOrderByRules(pair.isAsc(), routeResult);
                    return;
                }
            }
        }
    }

    /**
     * 按拆分字段的排序方向对规则排序
     * 
     * @param isAsc 是否升序
     */
    private void doOrderByRules(boolean isAsc, TableRouteResult routeResult) {
        // Sorts the route result's own rule list in place, so every later step that calls getRules
        // sees the new order.
        Comparator<Rule> comparator = isAsc ? new AscOrderRuleComparator() : new DescOrderRuleComparator();
        Collections.sort(routeResult.getRules(), comparator);
    }

    /**
     * 定位起始表后, 逐表读取数据直到PageDiff标记结束
     */
    private void handlePagableCore(RouteResultHandlerParam param, List<Object> result) {
        PageDiff pageDiff = null;
        // put paging param into sessionrequest
        setPageParam(param.getRequest());
        // locate and determine the startIndex and takeCount in each table, pageDiff record it.
        locate(param);
        // Each pass reads the current PageDiff, runs the statement on the table it points at, then
        // re-reads it; the loop ends only once createNewStartRowAndLimit, called from
        // afterExecuteInnerStatement, sets isOver.
        do {
            pageDiff = (PageDiff) param.getRequest().getExtData("paging", PageDiff.class.getName());
            SplitParam splitParam = createSplitParam(param.getRouteResult(), param.getRequest(), pageDiff.getNewTableIndex());
            handleSingleStatement(param.getConfig(), splitParam, param.getParameter(), param.getRequest(), param.getMs(), param
                    .getRouteResult(), result);
            pageDiff = (PageDiff) param.getRequest().getExtData("paging", PageDiff.class.getName());
        } while (!pageDiff.isOver());
    }

    private void setPageParam(DALSessionRequest request) {
        // The Page is copied into ext data because the before-hook clears the request's parameter
        // values, and every later step reads the Page from ext data.
        Page page = (Page) request.getParamValue(Page.class);
        request.addExtData("paging", Page.class.getName(), page);
    }

    /**
     * 在单个分表上执行语句, 并把结果加入到结果集中
     */
    @SuppressWarnings("unchecked")
    private void handleSingleStatement(DALConfiguration config, SplitParam splitParam, Object parameter, DALSessionRequest request,
            DefaultStatementMapper ms, TableRouteResult routeResult, List<Object> result) {
        // A collection, such as the row list this class's after-hook returns, is flattened into
        // result; any other value is added as one element.
        Object value = super.doHandle(config, splitParam, parameter, request, ms, routeResult);
        if (value instanceof Collection) {
            Collection c = (Collection) value;
            result.addAll(c);
        } else {
            result.add(value);
        }
    }

    @Override
    protected void beforeExecuteInnerStatement(String statementId, DALSessionRequest request, DefaultStatementMapper ms,
            TableRouteResult routeResult, SplitParam splitParam) {
        // Read from ext data because earlier calls of this hook have already cleared the parameter
        // values.
        Page page = (Page) request.getExtData("paging", Page.class.getName());
        addCounterToSessionRequest(page, request);
        // 根据PageDiff决定从第几行开始读取, 读取几行
        Integer offset = null;
        Integer limit = null;

        // While the locate flag is set, the whole table is read (offset 0, no limit) so its rows
        // can be counted; otherwise PageDiff gives the start row and how many rows the page still
        // needs.
        if (request.getExtData("paging", "locate") != null) {
            offset = 0;
            limit = Integer.MAX_VALUE;
        } else {
            PageDiff pageDiff = (PageDiff) request.getExtData("paging", PageDiff.class.getName());
            offset = pageDiff.getNewStartRow();
            limit = pageDiff.getNewLimitCount();
        }

        // Parameters are rebuilt in this order: the Page's own params, then offset, then limit, so
        // the statement must take offset and limit as its last placeholders.
        request.clearParamValues();
        request.sql(statementId).param(page.getParams()).param(offset).param(limit);
    }

    private void addCounterToSessionRequest(Page page, DALSessionRequest request) {
        // A counter is created only when the Page has none, from the request's current SQL; only
        // then is it also stored under the "count" key, where addResultCountToCounter finds it
        // during locate.
        Counter counter = page.getCounter();
        if (counter == null) {
            counter = new CounterImpl(request.getSql());
            request.addExtData("count", CounterImpl.class.getName(), counter);
            page.setCounter(counter);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object afterExecuteInnerStatement(Object value, DALSessionRequest request, DefaultStatementMapper ms,
            TableRouteResult routeResult, SplitParam splitParam) {
        if (value == null) {
            value = new ArrayList<Object>();
        }
        // The plain list is returned instead of the parent's PageQueryResult so
        // handleSingleStatement and getCount can treat it as a collection.
        List<Map> result = (List<Map>) value;
        if (request.getExtData("paging", "locate") != null) {
            // locate阶段, 获取桶里面有多少行
            addResultCountToCounter(routeResult, request,splitParam, result);
        } else {
            // get data阶段
            // 重置PageDiff中各项值, 以便处理下一表分库分表。 判断是否下一张表还有余力, 如果有 创建更大的offset和count, 如果没有设置isOver
            createNewStartRowAndLimit(request, routeResult, result);
        }

        return result;
    }

    /**
     * 根据本次获得的结果集的行数, 更新新的startIndex, takeCount
     */
    private void createNewStartRowAndLimit(DALSessionRequest request, TableRouteResult routeResult, List<Map> result) {
        Integer diff = null;
        Integer remainTables = null;

        PageDiff pageDiff = (PageDiff) request.getExtData("paging", PageDiff.class.getName());
        // Example: with 10 rows per page, reading table 1 of 3 from row 5 when it holds 8 rows
        // returns 3 rows, so diff is 7 and one table remains; the next pass reads table 2 from row
        // 0 with limit 7. If that returns 3 rows, diff is 4 but no table remains, so paging ends
        // with 6 rows.
        diff = (pageDiff.getNewLimitCount() - result.size());
        // 判断下一张表还有没有余力
        remainTables = routeResult.getRules().size() - pageDiff.getNewTableIndex() - 1;
        // A full read (diff 0) or the last table ends paging; a shorter read moves on only while a
        // later table exists.
        if (diff > 0 && remainTables > 0) { // 本张表的行数少于count, 说明本表没有数据了
            pageDiff.setNewStartRow(0);
            pageDiff.setNewLimitCount(diff);
            pageDiff.setNewTableIndex(pageDiff.getNewTableIndex() + 1);
        } else { // >=
            pageDiff.setOver(true);
        }
    }

    /**
     * 输入结果加入到统计中
     */
    private void addResultCountToCounter(TableRouteResult routeResult, DALSessionRequest request, SplitParam splitParam, List<Map> result) {
        // Each table's full row count from the locate query is recorded against its TableInfo in
        // the counter made by addCounterToSessionRequest.
        CounterImpl counter = (CounterImpl) request.getExtData("count", CounterImpl.class.getName());
        TableInfo tableInfo = super.getTableInfo(routeResult, splitParam);
        counter.addTableInfoCount(tableInfo, result.size());
    }

    /**
     * locate: 启动阶段, 用各个表的行数进行求和 <br/>
     * 1. 遍历子表, 获取每个子表中包含多少行, 和(sum) 直到表行数+sum>page offset 2. 将在游标(page offset)所在的表的位置记住 3. 将在游标表的 如果没有统计过行数, 统计一下 新的posOffset=page offset-sum
     * 
     * @param param
     */
    @SuppressWarnings("unchecked")
    private void locate(RouteResultHandlerParam param) {
        DALSessionRequest request = param.getRequest();
        TableRouteResult routeResult = param.getRouteResult();
        Page page = (Page) request.getParamValue(Page.class);
        // Example: table counts 5, 8, 3 and offset 10. The sum reaches 5, then 13 > 10, so reading
        // starts at table 1, row 5. With offset 5 the first table ends exactly at the offset, so
        // reading starts at table 1, row 0. An offset at or past the end of the last table starts
        // reading past its last row, so the page is empty.
        PageDiff pageDiff = createInitPageDiff(request, page);
        // 求和逻辑
        Integer offset = page.getOffset();
        // The counter is read once here; if it starts null, every table in this loop is counted by
        // a real query, even though the first query attaches a new counter to the Page.
        Counter counter = page.getCounter();
        Integer sum = new Integer(0);
        for (int i = 0; i < routeResult.getRules().size(); i++) {
            Rule rule = routeResult.getRules().get(i);
            Integer count = getCount(rule, counter, i, param);
            
            Integer newSum = sum + count;
            // offset在当前的表内, 或已是最后一张表
            if (newSum > offset || i == routeResult.getRules().size() - 1) {
                pageDiff.setNewStartRow(offset - sum);
                pageDiff.setNewTableIndex(i); //当前需要操作的表
                pageDiff.setNewLimitCount(page.getCountPerPage());
                request.addExtData("paging", PageDiff.class.getName(), pageDiff);
                // Resetting the locate flag to null makes the before-hook use PageDiff's start row
                // and limit in the read loop that follows.
                request.addExtData("paging", "locate", null);
                break;
            } else if (newSum.intValue() == offset.intValue()) { // 正好offset相同, 定位到的是下一张表的起始位置
                pageDiff.setNewStartRow(0);
                pageDiff.setNewTableIndex(i + 1);
                pageDiff.setNewLimitCount(page.getCountPerPage());
                request.addExtData("paging", PageDiff.class.getName(), pageDiff);
                request.addExtData("paging", "locate", null);
                break;
            } else {
                // offset not satisfied, the loop next
                sum = newSum;
            }
        }
    }

    /**
     * locate overwrites these starting values on the same object once it finds the target table.
     */
    private PageDiff createInitPageDiff(DALSessionRequest request, Page page) {
        PageDiff pageDiff = new PageDiff();
        pageDiff.setNewLimitCount(Integer.MAX_VALUE);
        pageDiff.setNewStartRow(page.getOffset());
        request.addExtData("paging", PageDiff.class.getName(), pageDiff);
        return pageDiff;
    }

    /**
     * 获取一张表的行数,可能去查缓存, 不行就真查.
     */
    private Integer getCount(Rule rule, Counter counter, int tableIndex, RouteResultHandlerParam param) {
        // Uses the counter's cached count, keyed by schema and table name plus suffix, when the
        // Page has a counter; otherwise it sets the locate flag, queries that table with no offset
        // or limit, and counts the collection size, or 1 for a non-collection result.
        Integer count = 0;
        if (counter != null) {
            String schema = rule.getTableRule().getSchema();
            String tableName = rule.getTableRule().getName() + rule.getSuffix();
            count = counter.getTableCount(schema, tableName);
        } // 没有缓存, 就进行真正的locate阶段, 把totalCount也统计出来
        else {
            SplitParam splitParam = createSplitParam(param.getRouteResult(), param.getRequest(), tableIndex);
            param.getRequest().addExtData("paging", "locate", true);
            // super.doHandle()里面就说offset, limit会设置为[0, Integer.MAX_VALUE], 以计算总数
            Object value = super.doHandle(param.getConfig(), splitParam, param.getParameter(), param.getRequest(), param.getMs(),
                    param.getRouteResult());
            if (value instanceof Collection) {
                Collection c = (Collection) value;
                count = c.size();
            } else {
                count = 1;
            }
        }
        return count;
    }

    private SplitParam createSplitParam(TableRouteResult routeResult, DALSessionRequest request, int tableIndex) {
        // Targets the rule's data source and table suffix; for joins, the join route rule's tables
        // are passed as well.
        Rule rule = routeResult.getRules().get(tableIndex);
        SplitParam splitParam = new SplitParam();
        splitParam.setDataSource(rule.getDs());
        splitParam.setSuffix(rule.getSuffix());
        if (routeResult.isJoin()) {
            splitParam.setJoin(routeResult.isJoin());
            splitParam.setTables(routeResult.getJoinRouteRule().getTables());
        }
        return splitParam;
    }

    private PageQueryResult createPageQueryResult(DALSessionRequest request, List<Object> objs) {
        PageQueryResult result = new PageQueryResult();
        // The Page comes from ext data, so its counter includes one created during locate when the
        // Page started without one.
        Page page = (Page) request.getExtData("paging", Page.class.getName());
        result.setCountPerPage(page.getCountPerPage());
        result.setDatas(objs);
        result.setCounter(page.getCounter());
        return result;
    }


    private List<Object> processFunctionAndOrderBy(DALConfiguration config, DefaultStatementMapper ms,
            TableRouteResult routeResult, List<Object> objs) {
        // aggregate functions
        SqlFunctionInfo info = SqlFunctionInfo.instance(ms, routeResult.getSqlParserResult().getTargetColumns());
        // When the selected columns contain SQL functions, the function executor's output replaces
        // the collected rows; otherwise they are returned unchanged.
        if (info.hasFunc()) {
            WithSqlFunctionMultiSelectExecutor withSqlFuncExecutor = WithSqlFunctionMultiSelectExecutors.newExecutor();
            objs = withSqlFuncExecutor.executeWithSqlFunc(config, ms, info, objs);
        }
        return objs;
    }

    /**
     * 多表才检查 确定排序规则的字段名是拆分字段
     */
    private void checkOrderByRule(TableRouteResult routeResult, DefaultStatementMapper ms) {
        boolean matched = false;
        // Only the first rule is checked. Each order-by column, upper-cased and trimmed, must
        // appear in its parameters as stored; for example, parameters [CREATE_TIME] accept
        // "create_time" but not "id". A query with no order-by passes.
        Rule rule = routeResult.getRules().get(0);
        List<OrderByPair> obPairs = routeResult.getSqlParserResult().getObPair();
        if (obPairs != null && obPairs.size() > 0) {
            // 确定排序规则的字段个数 <= parameters标签内参数的个数
            checkOrderbyColumnsWithParametersTagInRule(rule, obPairs, ms.getStatementId());
            // One column outside the parameters fails the whole check.
            for (OrderByPair obPair : obPairs) {
                String columnName = obPair.getColumnName();
                if (rule.getParameters().contains(columnName.toUpperCase().trim())) {
                    matched = true;
                } else {
                    matched = false;
                    break;
                }
            }
        } else {
            matched = true; // 多表, 排序字段不排也不出错
        }
        if (!matched) {
            throw new StatementExecuteException(new StringBuilder("statement[ ").append(ms.getStatementId()).append(
                    "], order by columns are not match parametes tag content in rule[ ").append(rule.getTableRule().getWholeTableRuleName())
                    .append(".").append(rule.getName()).append(" ]").toString());
        }
    }

    private void checkOrderbyColumnsWithParametersTagInRule(Rule rule, List<OrderByPair> obPairs, String statementId) {
        // More order-by columns than parameters fails here, before the per-column check, with the
        // same message.
        if (rule.getParameters().size() < obPairs.size()) {
            throw new StatementExecuteException(new StringBuilder("statement[ ").append(statementId).append("], order by columns are not match parametes tag content in rule[ ")
                    .append(rule.getTableRule().getWholeTableRuleName()).append(".").append(rule.getName()).append(" ]").toString());
        }
    }
}

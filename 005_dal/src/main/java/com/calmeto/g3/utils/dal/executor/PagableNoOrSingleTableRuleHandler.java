/*
 * Pages a query routed to no split table or to one table. The before-hook resets the request's
 * parameters to the statement id, the Page's own parameters, its offset and its count per page,
 * and keeps the Page in "paging" ext data. The after-hook wraps the rows, or an empty list for
 * null, in a PageQueryResult with the page size and counter.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.page.Page;
import com.calmeto.g3.utils.dal.page.PageQueryResult;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;

import java.util.ArrayList;
import java.util.List;

public class PagableNoOrSingleTableRuleHandler extends NoOrSingleTableRuleHandler {

    /**
     * 替换分页参数
     */
    @Override
    protected void beforeExecuteInnerStatement(String statementId, DALSessionRequest request, DefaultStatementMapper ms,
            TableRouteResult routeResult, SplitParam splitParam) {

        Page page = (Page) request.getParamValue(Page.class);
        Integer offset = page.getOffset();
        Integer limit = page.getCountPerPage();
        request.clearParamValues();
        request.sql(statementId).param(page.getParams()).param(offset).param(limit);
        // Stored so the after-hook can still reach the Page after the parameter values are
        // cleared.
        request.addExtData("paging", page.getClass().getName(), page);
    }

    /* 查询结果封装, 为null时使用new ArrayList(), 封装为PageQueryResult返回 */
    @SuppressWarnings("unchecked")
    @Override
    protected Object afterExecuteInnerStatement(Object value, DALSessionRequest request, DefaultStatementMapper ms,
            TableRouteResult routeResult, SplitParam splitParam) {
        if (value == null) {
            value = new ArrayList<Object>();
        }
        List<Object> result = (List<Object>) value;
        Page page = (Page) request.getExtData("paging", Page.class.getName());
        return createPageQueryResult(result, page);
    }

    protected PageQueryResult createPageQueryResult(List<Object> result, Page page) {
        PageQueryResult pageResult = new PageQueryResult();
        pageResult.setCountPerPage(page.getCountPerPage());
        pageResult.setDatas(result);
        pageResult.setCounter(page.getCounter());
        return pageResult;
    }
}

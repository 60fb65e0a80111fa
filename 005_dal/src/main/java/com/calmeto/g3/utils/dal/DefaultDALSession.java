/*
 * Carries out each DALSession call as a routed statement. Every operation goes through
 * doExecuteStatement with a method type and method name, which builds a statement mapper and a
 * request, asks TableRouteService for the target tables and hands both to
 * StatementExecutorService. queryOne narrows a collection result to one element, while
 * queryCounter and queryPage cast the executor's result. Commit and rollback walk the per-thread
 * unit-of-work map, and close releases units and connections before clearing every thread
 * variable.
 */
package com.calmeto.g3.utils.dal;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.exception.StatementExecuteException;
import com.calmeto.g3.utils.dal.executor.StatementExecutorService;
import com.calmeto.g3.utils.dal.page.Counter;
import com.calmeto.g3.utils.dal.page.Page;
import com.calmeto.g3.utils.dal.page.PageQueryResult;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.support.ThreadVariableManager;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;
import com.calmeto.g3.utils.dal.tableroute.TableRouteService;
import com.calmeto.g3.utils.dal.unitofwork.UnitOfWork;
import com.calmeto.g3.utils.dal.unitofwork.UnitOfWorkManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Holds the configuration and the data source it was created with. Units of work and connections
 * live in thread variables, so commit, rollback and close act on everything the current thread
 * opened through any session.
 */
public class DefaultDALSession implements DALSession {	
	// configuration
	private DALConfiguration dalConfig;
	// 本会话的DataSource, 用于没有分表规则的语句
	private DataSource dataSource;
	
	public DefaultDALSession(DALConfiguration dalConfig, DataSource dataSource) {
		this.dalConfig = dalConfig;
		this.dataSource = dataSource;
	}
	
	@Override
	public void insert(String sql, Object entity) {
		// Insert uses the method name insert, while update and delete use the WithSql variants;
		// the executor receives these strings together with the method type.
		doExecuteStatement(sql, "insert", "insert", null, entity);
	}

	@Override
	public void update(String sql, Object param) {
		doExecuteStatement(sql, "update", "updateWithSql", null, param);
	}

	@Override
	public void delete(String sql, Object param) {
		doExecuteStatement(sql, "delete", "deleteWithSql", null, param);
	}

	@Override
	public List queryList(String sql, Object param) {
		// The two-argument query overloads substitute SelectMode.DEFAULT, so only callers of the
		// three-argument forms choose a pivot mode.
		return queryList(sql, SelectMode.DEFAULT, param);
		
	}

	@Override
	public Object queryOne(String sql, Object param) {
		return queryOne(sql, SelectMode.DEFAULT, param);
	}

	@Override
	public List queryList(String sql, SelectMode selectMode, Object param) {
		return (List)doExecuteStatement(sql, "get", "queryList", selectMode, param);
	}

	@Override
	public Object queryOne(String sql, SelectMode selectMode, Object param) {
		// The executor may return a single object or a collection; only a collection is narrowed
		// here, and any other result, including null, is returned unchanged.
		Object result = doExecuteStatement(sql, "get", "queryOne", selectMode, param);
		
		// A collection of 2 rows throws StatementExecuteException, a collection of 1 row returns
		// its sole element, and an empty collection returns null.
		if (result instanceof Collection) {
			Collection c = (Collection) result;
			if(c != null && c.size() > 1){
				throw new StatementExecuteException("queryOne result is more than one. ");
			}else if( c!= null && c.size() ==1){
				for (Iterator it = c.iterator(); it.hasNext();) {
					return it.next();
				}
			}else{
				return null;
			}
		}
		
		return result;
	}

	@Override
	public Counter queryCounter(String sql, Object param) {
		// Counting goes through queryOne with SelectMode.DEFAULT, so more than one returned row
		// raises StatementExecuteException.
		Object result = queryOne(sql, param);
		
		// A result that is not a Counter, including null, yields null rather than a cast error.
		if (result != null && result instanceof Counter) {
			return (Counter) result;
		}
		return null;
	}

	@Override
	public PageQueryResult queryPage(String sql, Page page) {
		// The Page object serves as both the routing and the execution parameter, and paging
		// always uses the default select mode.
		return (PageQueryResult) doExecuteStatement(sql, "paging", "queryPage", SelectMode.DEFAULT, page);
	}

	public void commit() {
		doCommit(true);
	}

	public void rollback() {
		doCommit(false);
	}

	@Override
	public void close(boolean isRevokeConnection) {
		// Units of work are closed before connections are released, and the finally block clears
		// thread variables even when either close call throws.
		try {
			UnitOfWorkManager.closeAllUnitOfWorks(); // 解绑所有工作单元以及连接
			UnitOfWorkManager.closeAllConnections(isRevokeConnection);
		} finally {
			clearUpThreadVariables(); // 清理ThreadLocal变量, 防止内存泄露
		}
	}

	private void doCommit(boolean isCommitCommand) {
		// Units of work are looked up per thread, not per session, under the unit_of_work_per_ds
		// key, and every map value must be a UnitOfWork.
		Map<Object,Object> valueMap = ThreadVariableManager.getResource("unit_of_work_per_ds");
		// With no map, this thread opened no unit of work, and commit or rollback does nothing.
		if (valueMap != null) {
			Iterator<Map.Entry<Object,Object>> iter = valueMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Object,Object> entry = iter.next();
				UnitOfWork unitOfWork = (UnitOfWork)entry.getValue();
				if (isCommitCommand) {
					unitOfWork.commit();
				} else {
					unitOfWork.rollback();
				}
			}
		}
	}

	/**
	 * 清理整个dal-service.jar中ThreadLocal变量
	 */
	private void clearUpThreadVariables() {
		ThreadVariableManager.clear();
	}

	/**
	 * statementMapper是操作ORM和路由表的核心对象, 由它生成路由后的sql并交给执行器执行
	 */
	private Object doExecuteStatement(String statementId, String methodType, String method, SelectMode selectMode, Object params) {
		// 1, 生成DefaultStatementMapper以及请求对象
		DefaultStatementMapper statementMapper = createStatementMapper(statementId, params, dataSource);
		// The statementId is sent as the request's sql, and the same params object goes to routing
		// and execution. The session's data source rides along for statements without a rule.
		DALSessionRequest request = createDALSessionRequest(methodType, method, statementId, selectMode, params);
		request.addExtData("session", DataSource.class.getName(), dataSource);
		
		// 2, 获得表路由结果
		TableRouteResult routeResult = TableRouteService.routeTable(dalConfig, statementMapper, params, request);

		// 3, 执行语句, 返回执行结果
		return StatementExecutorService.executeStatement(dalConfig, statementMapper, routeResult, params, request);
	}

	/**
	 * The data source is the one this session was created with.
	 */
	private DefaultStatementMapper createStatementMapper(String statementId, Object params, DataSource ds) {
		// The unit-of-work factory fills the new mapper for this statement id, parameters and
		// DataSource before the mapper is routed.
		DefaultStatementMapper statementMapper = new DefaultStatementMapper(statementId);
		dalConfig.getUnitOfWorkFactory().setStatementMapper(statementId, params, ds, statementMapper);
		return statementMapper;
	}

	private DALSessionRequest createDALSessionRequest(String methodType, String method, 
			String statementId, SelectMode selectMode, Object params) {
		return DALSessionRequest.obj().type(methodType).method(method).selectMode(selectMode).sql(statementId).param(params);
	}
}

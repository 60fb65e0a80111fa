/*
 * Runs a multi-rule statement in parallel by submitting one task per rule to the shared thread
 * pool and gathering the results in rule order into one list. Each task releases its units of
 * work, connections and thread variables when it ends, because pool threads are reused. If any
 * task fails or times out, the whole call fails and the tasks not yet done are cancelled.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.exception.StatementExecuteException;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.support.ThreadPoolManager;
import com.calmeto.g3.utils.dal.support.ThreadVariableManager;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.Rule;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;
import com.calmeto.g3.utils.dal.unitofwork.UnitOfWorkManager;
import com.calmeto.g3.utils.dal.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ThreadInnerMultiTableRuleHandler extends	NormalInnerMultiTableRuleHandler {

	public ThreadInnerMultiTableRuleHandler(MultiTableRuleHandler handler) {
		super(handler);
	}

	
	@Override
	public Object innerProcessMultiStatement(final DALConfiguration config, final TableRouteResult routeResult,
			final Object parameter, final DALSessionRequest request,
			final DefaultStatementMapper ms, boolean isContinue) {
		List<Future> futures = executeCallables(config, routeResult, parameter, request, ms, isContinue);
		return getAllFutureResults(futures, config);
	}

	@SuppressWarnings("unchecked")
	private Object getAllFutureResults(List<Future> futures, DALConfiguration config) {
		// Each get waits up to the thread timeout in milliseconds per future, so the total wait
		// can reach the timeout times the rule count.
		List<Object> objs = new ArrayList<Object>();
		// The copy is used in the finally block to cancel tasks that have not finished.
		List<Future> copyFutures = new ArrayList<Future>(futures);
		try{
			for(Future f : futures){
				Object result = f.get(config.getThreadTimeout(), TimeUnit.MILLISECONDS);
				CollectionUtil.addTo(result, objs);
			}
			return objs;
		}catch(Exception e){
			// Timeout, interruption and task failure all surface as StatementExecuteException.
			throw new StatementExecuteException(e);
		}finally{
			//有异常抛出时，取消还未完成的，这些任务线程抛出的异常只有库来关闭资源，用户行为已经中断，无法关闭资源
			finishFutures(copyFutures);
		}
	}
	
	private void finishFutures(List<Future> futures){
		for(Future f : futures){
			if(!f.isDone()){
				// Cancels with interruption; on success every future is already done, so nothing
				// is cancelled.
				f.cancel(true);
			}
		}
	}

	private List<Future> executeCallables(final DALConfiguration config,
			final TableRouteResult routeResult, final Object parameter,
			final DALSessionRequest request, final DefaultStatementMapper ms, final boolean isContinue) {
		List<Future> futures = new ArrayList<Future>();
		int ruleSize = routeResult.getRules().size();
		for(int i=0 ; i<ruleSize ; i++){
			final Rule r = routeResult.getRules().get(i);
			final SplitParam splitParam = createSplitParam(routeResult, r);
			
			Callable callable = new Callable() {
				public Object call() throws Exception {
					// The cleanup below runs whether doHandle returns or throws.
					try {
						// getHandler() comes from the parent class, and this rule's split
						// parameters were built before the task was submitted.
						return getHandler().doHandle(config, splitParam, parameter, request, ms, routeResult);
					} finally {
						UnitOfWorkManager.closeAllUnitOfWorks();	//线程池执行的任务，需要手动关闭UnitOfWork
						UnitOfWorkManager.closeAllConnections(true);	//线程池执行的任务，需要手动关闭线程的所有连接
						ThreadVariableManager.clear();	//这里必须清理preConnection等非用户指定连接对象，否则会放入空闲线程中
					}
				}
			};
			
			Future f = ThreadPoolManager.getInstance().submitTask(callable);
			futures.add(f);
		}
		
		return futures;
	}
}

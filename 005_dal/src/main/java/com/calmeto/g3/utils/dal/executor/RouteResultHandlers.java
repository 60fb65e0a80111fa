/*
 * Picks the RouteResultHandler for a routed statement from the route result type and from the
 * request's statement kind, paging flag and select mode.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.SelectMode;
import com.calmeto.g3.utils.dal.exception.StatementExecuteException;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;

public class RouteResultHandlers {
	
	/**
	 * Unmatched table rules pick the throwing handler for imperative statements and
	 * ReturnNullRouteResultHandler otherwise; the no-or-single-rule and multiple-rule cases each
	 * split on whether the request pages.
	 */
	public static RouteResultHandler newRouteResultHandler(TableRouteResult routeResult, DALSessionRequest request){
		if(routeResult.getType().hasTableRuleButNoMatchRules() 
				&& request.isImperativeStatement()){
			return new ThrowExceptionRouteResultHandler();
		}else if( routeResult.getType().hasTableRuleButNoMatchRules()
				&& !request.isImperativeStatement()){
			return new ReturnNullRouteResultHandler();
		}else if(routeResult.getType().hasNoTableRuleOrSingleRule() 
				&& !request.isPaging()){
			return new NoOrSingleTableRuleHandler();
		}else if(routeResult.getType().hasNoTableRuleOrSingleRule() 
				&& request.isPaging()){
			return new PagableNoOrSingleTableRuleHandler();
		}else if(routeResult.getType().hasMultipleRules()
				&& request.isPaging()){
			return new PagableMultiTableRuleHandler();
		}else if(routeResult.getType().hasMultipleRules()
				&& !request.isPaging()){
			
			SelectMode selectMode = request.getSelectMode();
			
			// A null select mode is handled the same as DEFAULT.
			if(selectMode==null || SelectMode.DEFAULT.equals(selectMode)){
				return new MultiTableRuleHandler();
			}else if(SelectMode.PIVOT_LEFT_NOSTOP.equals(selectMode) 
					|| SelectMode.PIVOT_LEFT_STOP.equals(selectMode)
					|| SelectMode.PIVOT_RIGHT_NOSTOP.equals(selectMode)
					|| SelectMode.PIVOT_RIGHT_STOP.equals(selectMode)){//枢轴查询模式
				return new PivotSelectMultiRuleHandler();
			}
		}
		
		// Reached when the route type fits none of the branches, or when a non-paged multi-rule
		// select has a mode other than DEFAULT and the four pivot modes.
		throw new StatementExecuteException("no RouteResultHandler matches");
	}
}

/*
 * Bundles the five inputs of one statement execution into a single holder, so a RouteResultHandler
 * receives them through one argument. It is built only through the static instance factory and
 * exposes each value by a getter, and no field is reassigned after construction.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;

public class RouteResultHandlerParam {
	private DALConfiguration config;
	private DefaultStatementMapper ms;
	private TableRouteResult routeResult;
	private Object parameter;
	private DALSessionRequest request;
	
	/**
	 * Private so that callers go through instance(); no argument is checked, so nulls are stored
	 * as given.
	 */
	private RouteResultHandlerParam(DALConfiguration config, DefaultStatementMapper ms,
			TableRouteResult routeResult, 
			Object parameter, DALSessionRequest request){
		this.config = config;
		this.ms = ms;
		this.routeResult = routeResult;
		this.parameter = parameter;
		this.request = request;
	}
	
	public static RouteResultHandlerParam instance(DALConfiguration config, DefaultStatementMapper ms,
			TableRouteResult routeResult, 
			Object parameter, DALSessionRequest request){
		return new RouteResultHandlerParam(config, ms, routeResult, parameter, request);
	}
	
	public DALConfiguration getConfig() {
		return config;
	}
	public DefaultStatementMapper getMs() {
		return ms;
	}
	public TableRouteResult getRouteResult() {
		return routeResult;
	}
	public Object getParameter() {
		return parameter;
	}
	public DALSessionRequest getRequest() {
		return request;
	}
}

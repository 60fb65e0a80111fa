/*
 * Contract for running one statement mapper against a table route result for a session request. It
 * returns the combined result as an Object. The factory chooses between a sequential and a
 * threaded implementation. Each of them wraps a MultiTableRuleHandler and gets the isContinue flag
 * passed through.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.support.DALSessionRequest;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.TableRouteResult;

/**
 * Inner handler helper for multi table route rule handler
 * 
 *
 */
public interface InnerMultiTableRuleHandler {
	public Object innerProcessMultiStatement(DALConfiguration config, TableRouteResult result, Object parameter,
			DALSessionRequest request, DefaultStatementMapper ms, boolean isContinue);
}

/*
 * Rejects a statement whose table rule matched no rules by always throwing, naming the statement
 * id and the parsed table name.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.exception.StatementExecuteException;

public class ThrowExceptionRouteResultHandler implements RouteResultHandler {
	public Object handle(RouteResultHandlerParam param){
		throw new StatementExecuteException(
				new StringBuilder("statement[ ")
			.append(param.getMs().getStatementId())
			.append("] has no matched rules in tableRule[ ")
			.append(param.getRouteResult().getSqlParserResult().getTableName()).append(" ].")
			.toString());
	}
}

/*
 * Contract for turning a mapped statement and its parameter into a SqlParserResult.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;

public interface SqlParser {
	public SqlParserResult parseSql(DefaultStatementMapper ms, Object parameter);
}

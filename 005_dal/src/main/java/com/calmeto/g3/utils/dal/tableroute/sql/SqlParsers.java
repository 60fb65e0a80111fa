/*
 * Picks a parser by the prefix of a statement type string, e.g. getById or pagingList give
 * SelectStatementParser.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

public class SqlParsers {
	/*
	 * 创建sqlparser
	 */
	public static SqlParser createSqlParser(String type) {
		SqlParser sqlParser = null;
		if (type.startsWith("insert")) {
			sqlParser = new InsertStatementParser();
		}
		if (type.startsWith("update")) {
			sqlParser = new UpdateStatementParser();
		}
		if (type.startsWith("delete")) {
			sqlParser = new DeleteStatementParser();
		}
		if (type.startsWith("get") || type.startsWith("paging")) {
			sqlParser = new SelectStatementParser();
		}
		// An unmatched type returns null; a null type throws NullPointerException.
		return sqlParser;

	}
}

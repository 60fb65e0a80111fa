/*
 * Parses DELETE SQL for table routing. The raw text becomes a JSqlParser Delete, the target table
 * is recorded in the ParsedTable, and the WHERE expression is handed back for the base class to
 * walk.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

import java.io.StringReader;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;

public class DeleteStatementParser extends AbstractStatementParser {

	@Override
	protected Statement createParsedStatement(String rawStatement) throws Exception {
		CCJSqlParserManager parserManager = new CCJSqlParserManager();
		// The cast makes any SQL that parses to something other than a DELETE fail with
		// ClassCastException.
		return (Delete) parserManager.parse(new StringReader(rawStatement));
	}

	@Override
	protected void parseTable(Statement parsedStatement, ParsedTable table) {
		Delete delete = (Delete) parsedStatement;
		table.setTable(delete.getTable());
	}

	@Override
	protected Expression getWhereClause(Statement parsedStatement) {
		Delete delete = (Delete) parsedStatement;
		return delete.getWhere();
	}

	@Override
	protected String type() {
		return "delete";
	}

}

/*
 * Parses an UPDATE statement with JSqlParser and fills the hooks of AbstractStatementParser: the
 * target table, the WHERE expression, and, for each SET column, a ColumnValuePair and a
 * TargetColumn added to the result. The cast in createParsedStatement throws ClassCastException
 * when the text parses to another statement kind.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;

import java.io.StringReader;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.update.Update;

public class UpdateStatementParser extends AbstractStatementParser {

	@Override
	protected Statement createParsedStatement(String rawStatement) throws Exception {
		CCJSqlParserManager parserManager = new CCJSqlParserManager();
		return (Update)parserManager.parse(new StringReader(rawStatement));
	}

	@Override
	protected void parseTable(Statement parsedStatement, ParsedTable table) {
		Update update = (Update)parsedStatement;
		table.setTable(update.getTable());
	}

	@Override
	protected Expression getWhereClause(Statement parsedStatement) {
		Update update = (Update)parsedStatement;
		return update.getWhere();
	}

	@Override
	protected void parseTargetColumns(Statement parsedStatement, DefaultStatementMapper ms, Object parameter, SqlParserResult result) {

		Update update = (Update) parsedStatement;

		List<Column> columns = update.getColumns();
		List<Expression> expresses = update.getExpressions();

		// The placeholder counter starts at 1 and advances only when setPlaceHolderColumnValue
		// returns true. If that happens for the second and third SET values only, they get indexes
		// 1 and 2.
		int placeHolderIndex = 1;
		for(int index=0; index<columns.size(); index++) {
			
			ColumnValuePair pair = new ColumnValuePair();
			TargetColumn tc = new TargetColumn();

			Column c =  columns.get(index);
			pair.setColumnName(c.getColumnName());
			pair.setColumnPrefix(c.getTable().getName());

			tc.setColumnName(c.getColumnName());
			tc.setColumnPrefix(c.getTable().getName());


			// Values are read by the same index as columns, so the two lists are used as parallel.
			Expression express = expresses.get(index);
			setPlainColumnValue(express, pair);
			boolean done = setPlaceHolderColumnValue(express, pair, ms, placeHolderIndex, parameter);
			if(done) {
				placeHolderIndex ++ ;
			}

			result.addColumnValuePair(pair);
			result.addTargetColumn(tc);
		}
	}

	@Override
	protected String type() {
		return "update";
	}

}

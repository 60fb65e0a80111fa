/*
 * Parses INSERT SQL into routing data. The table is taken from the statement, and an explicit
 * column list is required, with each column becoming a target column. Each value expression is
 * then paired by position with the target column of the same index, and placeholder values are
 * numbered as they are met. INSERT has no WHERE, so that step adds nothing.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

import com.calmeto.g3.utils.dal.exception.SqlParseException;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.SubSelect;

public class InsertStatementParser extends AbstractStatementParser {

	@Override
	protected Statement createParsedStatement(String rawStatement) throws Exception {
		CCJSqlParserManager parserManager = new CCJSqlParserManager();
		return (Insert) parserManager.parse(new StringReader(rawStatement));
	}

	/*
	 * get and set table name
	 */
	@Override
	protected void parseTable(Statement parsedStatement, ParsedTable table) {
		Insert insert = (Insert) parsedStatement;
		ItemsList itemList = insert.getItemsList();
		if (itemList instanceof SubSelect) {
			// Rejecting INSERT ... SELECT here keeps a sub-select away from the ExpressionList
			// cast in parseValuesClause.
			throw new SqlParseException("subSelect in insert statement is unsupported. sql: " + insert.toString());
		}

		table.setTable(insert.getTable());
	}

	@Override
	protected void parseTargetColumns(Statement parsedStatement, DefaultStatementMapper ms, Object parameter, SqlParserResult result) {

		Insert insert = (Insert) parsedStatement;
		List<Column> columns = insert.getColumns();

		// Values are matched to columns only by position, so a null or empty column list is
		// refused with SqlParseException.
		if (columns == null || columns.size() < 1) {
			throw new SqlParseException("columns behind 'insert into table' must be having. sql: " + insert.toString());
		} else {
			Iterator<Column> iter = columns.iterator();
			while (iter.hasNext()) {
				Column c = iter.next();
				TargetColumn tc = new TargetColumn();
				tc.setColumnName(c.getColumnName());
				// The prefix is the qualifier written on the column, e.g. t.user_id gives prefix t
				// and name user_id.
				tc.setColumnPrefix(c.getTable().getName());
				result.addTargetColumn(tc);
			}
		}
	}

	@Override
	protected void parseValuesClause(Statement parsedStatement, DefaultStatementMapper ms, Object parameter,
			SqlParserResult result) {
		Insert insert = (Insert) parsedStatement;
		ItemsList itemList = insert.getItemsList();
		ExpressionList exList = (ExpressionList) itemList;
		List<Expression> expresses = exList.getExpressions();
		// Numbering starts at 1 and advances only when setPlaceHolderColumnValue returns true, so
		// for three values where it returns true, false, true the indexes passed are 1, 2, 2.
		int placeHolderIndex = 1;
		for (int index = 0; index < expresses.size(); index++) {
			ColumnValuePair pair = new ColumnValuePair();
			// Value i takes the name of target column i, so parseTargetColumns must already have
			// filled the result; more values than columns throws IndexOutOfBoundsException here.
			TargetColumn column = result.getTargetColumn(index);
			String columnName = column.getColumnName();

			String tableAlias = column.getColumnPrefix();
			pair.setColumnPrefix(tableAlias);
			pair.setColumnName(columnName);

			Expression express = expresses.get(index);
			setPlainColumnValue(express, pair);
			boolean done = setPlaceHolderColumnValue(express, pair, ms, placeHolderIndex, parameter);
			if (done) {
				placeHolderIndex++;
			}
			result.addColumnValuePair(pair);
		}

	}

	/**
	 * Left empty because an INSERT has no WHERE clause to collect pairs from.
	 */
	@Override
	protected void parseWhereClause(Statement parsedStatement, DefaultStatementMapper ms, Object parameter, SqlParserResult result,
			boolean isForFromClause) {
	}

	@Override
	protected String type() {
		// The returned string matches the prefix SqlParsers tests to pick this parser.
		return "insert";
	}

}

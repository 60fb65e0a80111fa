/*
 * Parses a single plain SELECT for routing. parseTable accepts only a named table in FROM and
 * stores the join list as it stands. The select list becomes target columns, and function items
 * record name, DISTINCT, * and their first column argument. ORDER BY columns become OrderByPair
 * entries, and the WHERE expression is handed to the base class.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

import com.calmeto.g3.utils.dal.exception.SqlParseException;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;

public class SelectStatementParser extends AbstractStatementParser {

	@Override
	protected Statement createParsedStatement(String rawStatement) throws Exception {
		CCJSqlParserManager parserManager = new CCJSqlParserManager();
		// SQL that parses to something other than a SELECT fails this cast with
		// ClassCastException.
		return (Select) parserManager.parse(new StringReader(rawStatement));
	}

	@Override
	protected void parseTable(Statement parsedStatement, ParsedTable table) {

		Select select = (Select) parsedStatement;
		// Only a PlainSelect body is accepted; a select body of any other kind fails this cast.
		PlainSelect body = (PlainSelect) select.getSelectBody();
		List<Join> joins = body.getJoins();
		// The FROM item is checked before the joins are stored, so an unsupported FROM throws
		// before the ParsedTable gets any joins.
		parseFromItem(select, body, table);
		table.setJoins(joins);
	}

	private void parseFromItem(Select select, PlainSelect body, ParsedTable table) {
		FromItem item = body.getFromItem();
		// Only a named table passes; a sub-select, a bracketed sub-join or any other FROM item
		// throws SqlParseException carrying the full SQL.
		if (item instanceof Table) {
			Table t = (Table) item;
			table.setTable(t);
			return;
		}
		if (item instanceof SubSelect) {
			throw new SqlParseException("subSelect in select statement is unsupported. sql: " + select.toString());
		}
		if (item instanceof SubJoin) {
			throw new SqlParseException("join in select statement is unsupported. sql: " + select.toString());
		}
		throw new SqlParseException("select statement is unsupported. sql: " + select.toString());
	}

	@Override
	protected void parseTargetColumns(Statement parsedStatement, DefaultStatementMapper ms, Object parameter, SqlParserResult result) {
		Select select = (Select) parsedStatement;
		PlainSelect body = (PlainSelect) select.getSelectBody();
		List items = body.getSelectItems();
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			Object selectItem = iter.next();

			// Expression items that are neither a Function nor a Column, such as literals or
			// arithmetic, add no target column, so target column indexes need not match
			// select-list positions.
			if (selectItem instanceof SelectExpressionItem) {
				SelectExpressionItem item = (SelectExpressionItem) selectItem;
				Expression express = item.getExpression();
				// 函数列
				if (express instanceof Function) {
					processFunctionColumn(express, result, item);
				} else if (express instanceof Column) {
					processSimpleColumn(express, result, item);
				}
			} else if (selectItem instanceof AllColumns || selectItem instanceof AllTableColumns) {
				// Both * and t.* become one target column flagged allColumns, with no name or
				// prefix.
				TargetColumn tc = new TargetColumn();
				tc.setAllColumns(true);
				result.addTargetColumn(tc);
			}
		}

	}

	private void processSimpleColumn(Expression express, SqlParserResult result, SelectExpressionItem item) {
		Column column = (Column) express;
		TargetColumn tc = new TargetColumn();
		tc.setColumnName(column.getColumnName());
		// The prefix is the qualifier written before the column, e.g. o.id gives prefix o and name
		// id.
		tc.setColumnPrefix(column.getTable().getName());
		tc.setAlias(item.getAlias());
		result.addTargetColumn(tc);
	}

	private void processFunctionColumn(Expression express, SqlParserResult result, SelectExpressionItem item) {
		TargetColumn tc = new TargetColumn();
		Function fun = (Function) express;
		tc.setAlias(item.getAlias());
		tc.setAllColumns(fun.isAllColumns());
		tc.setDistinct(fun.isDistinct());
		tc.setFunction(fun.getName());
		ExpressionList expressList = fun.getParameters();
		// Only the first argument is inspected, and only when it is a column: COUNT(DISTINCT o.id)
		// gives function COUNT, distinct true, name id, prefix o, while COUNT(*) sets allColumns
		// and leaves the name unset.
		if (expressList != null) {
			List<Expression> expressions = expressList.getExpressions();
			if (expressions != null && expressions.size() > 0) {
				Expression exp = expressions.get(0);
				if (exp instanceof Column) {
					Column c = (Column) exp;
					tc.setColumnName(c.getColumnName());
					tc.setColumnPrefix(c.getTable().getName());
				}
			}
		}

		result.addTargetColumn(tc);
	}

	@Override
	protected Expression getWhereClause(Statement parsedStatement) {
		Select select = (Select) parsedStatement;
		PlainSelect body = (PlainSelect) select.getSelectBody();

		return body.getWhere();
	}

	@Override
	protected void parseGroupByClause(Statement parsedStatement, SqlParserResult result) {
		super.parseGroupByClause(parsedStatement, result);
	}

	@Override
	protected void parseOrderByClause(Statement parsedStatement, SqlParserResult result) {
		Select select = (Select) parsedStatement;
		PlainSelect body = (PlainSelect) select.getSelectBody();
		List<OrderByElement> orderBy = body.getOrderByElements();
		// Without ORDER BY this list is null and no pairs are added.
		if (orderBy != null) {
			Iterator<OrderByElement> iter = orderBy.iterator();
			while (iter.hasNext()) {
				OrderByElement elem = iter.next();
				// Each ORDER BY item is cast to Column, so ordering by an expression such as a
				// function call throws ClassCastException.
				Column column = (Column) elem.getExpression();
				OrderByPair pair = new OrderByPair();
				pair.setColumnName(column.getColumnName());
				// Unlike the select list, the prefix here is read from the qualifier's alias
				// rather than its name.
				pair.setColumnPrefix(column.getTable().getAlias());
				pair.setAsc(elem.isAsc());
				result.addOrderByPair(pair);
			}
		}
	}

	@Override
	protected String type() {
		// Matches the get prefix in SqlParsers; types starting with paging reach this parser too.
		return "get";
	}

}

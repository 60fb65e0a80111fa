/*
 * Turns a mapped SQL statement and its parameter object into a SqlParserResult holding the main
 * table, the joins and a flat list of column/value conditions. parseSql fixes the order of steps.
 * Subclasses for each statement kind supply the parsing, the table and optional clause hooks,
 * while this class walks the join ON conditions and the WHERE tree. Each comparison becomes a
 * ColumnValuePair whose value comes from a literal, a registered function, or the parameter
 * property mapped to a ? marker. Markers are numbered by the counter index in the order the walk
 * meets them, so walk order decides which parameter mapper each marker uses.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.dal.exception.SqlParseException;
import com.calmeto.g3.utils.dal.exception.TableRuleParseException;
import com.calmeto.g3.utils.dal.support.ReflectionUtil;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.function.ExpressionFunction;
import com.calmeto.g3.utils.dal.tableroute.function.FunctionRegistry;
import com.calmeto.g3.utils.dal.unitofwork.ParameterMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Join;

public abstract class AbstractStatementParser implements SqlParser {

    private static Logger logger = LoggerFactory.getLogger(AbstractStatementParser.class);

    /** 记录sql中表达式中占位符的位置 **/
    private int index = 1;

    public SqlParserResult parseSql(DefaultStatementMapper ms, Object parameter) {
        long timeStart = System.currentTimeMillis();
        SqlParserResult result = new SqlParserResult();
        try {
            // The parsed form comes from the cache keyed by the raw SQL, and this parser is passed
            // along with it.
            Statement parsedStatement = ParsedStatementCache.getParsedStatment(ms.getRawStatement(), this);
            ParsedTable table = new ParsedTable();
            parseTable(parsedStatement, table);
            // This runs before the WHERE walk: it registers the joins and numbers the ? markers in
            // their ON conditions first.
            setTable(ms, result, table, parameter);
            parseTargetColumns(parsedStatement, ms, parameter, result);
            parseOrderByClause(parsedStatement, result);
            parseGroupByClause(parsedStatement, result);
            // An insert takes its values from the VALUES clause. Every other kind goes through the
            // WHERE clause, with its conditions treated as ordinary rather than FROM/JOIN ones.
            if ("insert".equals(this.type())) {
                parseValuesClause(parsedStatement, ms, parameter, result);
            } else {
                parseWhereClause(parsedStatement, ms, parameter, result, false);
            }
        } catch (Exception ex) {
            // Any failure, including a bad cast inside the walk, is rethrown with the raw SQL in
            // the message.
            throw new SqlParseException(new StringBuilder("parse sql failed. sql: ").append(ms.getRawStatement())
                .toString(), ex);
        } finally {
            // Timing is logged in finally, so failed parses are timed as well.
            logger.debug(new StringBuilder("parse sql time(ms)[ sql: ").append(ms.getRawStatement()).append("]: ")
                .append(System.currentTimeMillis() - timeStart).toString());
        }
        return result;
    }

    /**
     * The statement kind as a lowercase word; "insert" and "update" change behaviour in this
     * class.
     */
    protected abstract String type();

    protected abstract Statement createParsedStatement(String sql) throws Exception;

    protected abstract void parseTable(Statement parsedStatement, ParsedTable table);

    protected void parseTargetColumns(Statement parsedStatement, DefaultStatementMapper ms, Object parameter,
                                      SqlParserResult result) {
        // default do-nothing
    }

    protected void parseValuesClause(Statement parsedStatement, DefaultStatementMapper ms, Object parameter,
                                     SqlParserResult result) {
        // for Insert, default do-nothing
    }

    protected void parseOrderByClause(Statement parsedStatement, SqlParserResult result) {
        // default do-nothing
    }

    protected void parseGroupByClause(Statement parsedStatement, SqlParserResult result) {
        // default do-nothing
    }

    /**
     * 解析where
     * 
     * @param isForFromClause 是否为From/Join
     */
    protected void parseWhereClause(Statement parsedStatement, DefaultStatementMapper ms, Object parameter,
                                    SqlParserResult result, boolean isForFromClause) {
        Expression express = getWhereClause(parsedStatement);
        if (express != null) {
            doParseWhereClause(express, ms, parameter, result, isForFromClause);
        }
    }

    /**
     * The default gives no WHERE, so parseWhereClause does nothing unless a subclass returns the
     * statement's condition.
     */
    protected Expression getWhereClause(Statement parsedStatement) {
        return null;
    }

    /**
     * 解析where中的表达式
     * 
     * @param isForFromClause 是否为From/Join
     */
    private void doParseWhereClause(Expression express, DefaultStatementMapper ms, Object parameter,
                                    SqlParserResult result, boolean isForFromClause) {
        // AND and OR are both walked left before right and flattened, so the result keeps each
        // condition but not how they were combined. Left-first order keeps marker numbering in
        // text order. Any expression type not tested below adds no pair and leaves index as it is.
        if (express instanceof AndExpression || express instanceof OrExpression) { // and or
            BinaryExpression be = (BinaryExpression) express;
            Expression left = be.getLeftExpression();
            doParseWhereClause(left, ms, parameter, result, isForFromClause);
            Expression right = be.getRightExpression();
            doParseWhereClause(right, ms, parameter, result, isForFromClause);
        } else if (express instanceof GreaterThan) {        // >
            processBinaryWithRightExpressionOneValue(express, ms, parameter, result, isForFromClause);
        } else if (express instanceof MinorThan) {          // <
            processBinaryWithRightExpressionOneValue(express, ms, parameter, result, isForFromClause);
        } else if (express instanceof GreaterThanEquals) {  // >=
            processBinaryWithRightExpressionOneValue(express, ms, parameter, result, isForFromClause);
        } else if (express instanceof MinorThanEquals) {    // <=
            processBinaryWithRightExpressionOneValue(express, ms, parameter, result, isForFromClause);
        } else if (express instanceof EqualsTo) {           // =
            processBinaryWithRightExpressionOneValue(express, ms, parameter, result, isForFromClause);
        } else if (express instanceof NotEqualsTo) {        // != or <>
            processBinaryWithRightExpressionOneValue(express, ms, parameter, result, isForFromClause);
        } else if (express instanceof LikeExpression) {     // like
            processBinaryWithRightExpressionOneValue(express, ms, parameter, result, isForFromClause);
        } else if (express instanceof InExpression) {       // in
            processInExpression(express, ms, parameter, result, isForFromClause);
        } else if (express instanceof Between) {            // between
            processBetweenAnd(express, ms, parameter, result, isForFromClause);
        }
    }

    private void processBetweenAnd(Expression express, DefaultStatementMapper ms, Object parameter,
                                   SqlParserResult result, boolean isForFromClause) {
        // A BETWEEN yields two pairs for the same column and operator, one per bound. For "id
        // between ? and ?" with index at 3, the bounds take markers 3 and 4 and index ends at 5.
        Between between = (Between) express;
        Expression left = between.getLeftExpression();
        Expression start = between.getBetweenExpressionStart();
        Expression end = between.getBetweenExpressionEnd();
        if ("update".equals(this.type())) {
            // For update, numbering starts past the SET markers counted in the result; markers of
            // an IN list make no pair there, so this instance's counter is kept when it is ahead.
            index = Math.max(index, result.getPlaceholderCurrentIndex() + 1);
        }
        processBetweenAndValues(left, start, ms, parameter, express.getClass(), result, isForFromClause);
        processBetweenAndValues(left, end, ms, parameter, express.getClass(), result, isForFromClause);
    }

    /**
     * @param isForFromClause 是否为From/Join
     */
    private void processBetweenAndValues(Expression left, Expression right, DefaultStatementMapper ms, Object parameter,
                                         @SuppressWarnings("rawtypes") Class expressType, SqlParserResult result,
                                         boolean isForFromClause) {
        // A new pair is made for each bound, so each carries its own value and marker number.
        ColumnValuePair pair = new ColumnValuePair();
        processLeftLeaf(left, pair, expressType, result);
        processRightLeaf(right, pair, ms, parameter, result);
        // here we need to deal with the 2 values of BetweenAnd clause
        if (isForFromClause) {
            result.addFromClauseColumnValuePair(pair);
        } else {
            result.addColumnValuePair(pair);
        }
    }

    /**
     * The value is read from the parameter through the property mapped to the column name, not
     * from the ? markers. Each ? in the IN list still advances the placeholder index, so later
     * markers keep their own mappers.
     */
    private void processInExpression(Expression express, DefaultStatementMapper ms, Object parameter,
                                     SqlParserResult result, boolean isForFromClause) {
        ColumnValuePair pair = new ColumnValuePair();
        InExpression in = (InExpression) express;
        Expression left = in.getLeftExpression();
        processLeftLeaf(left, pair, express.getClass(), result);
        if ("update".equals(this.type())) {
            index = Math.max(index, result.getPlaceholderCurrentIndex() + 1);
        }
        // The column name is mapped to a property through the statement mapper and read through a
        // chain of getters. The pair therefore holds the whole property value and is not flagged
        // as a placeholder.
        Object columnValue = ReflectionUtil.getFieldValueWithChainByGetMethod(parameter, ms.getProperty(pair.getColumnName()));
        pair.setColumnValue(columnValue);
        // Only a plain list is counted. For "id in (?, ?, 5)" with index at 2, the two markers
        // move index to 4; any other right side, such as a sub-select, moves nothing.
        if (in.getRightItemsList() instanceof ExpressionList) {
            for (Object item : ((ExpressionList) in.getRightItemsList()).getExpressions()) {
                if (item instanceof JdbcParameter) {
                    index++;
                }
            }
        }
        if (isForFromClause) {
            result.addFromClauseColumnValuePair(pair);
        } else {
            result.addColumnValuePair(pair);
        }
    }

    private void processBinaryWithRightExpressionOneValue(Expression express, DefaultStatementMapper ms,
                                                          Object parameter, SqlParserResult result,
                                                          boolean isForFromClause) {
        BinaryExpression binary = (BinaryExpression) express;
        Expression left = binary.getLeftExpression();
        Expression right = binary.getRightExpression();
        if ("update".equals(this.type())) {
            index = Math.max(index, result.getPlaceholderCurrentIndex() + 1);
        }
        ColumnValuePair pair = new ColumnValuePair();
        processLeftLeaf(left, pair, express.getClass(), result);
        processRightLeaf(right, pair, ms, parameter, result);
        if (isForFromClause) {
            result.addFromClauseColumnValuePair(pair);
        } else {
            result.addColumnValuePair(pair);
        }
    }

    /**
     * Reads the column side of a condition into the pair. For u.id the name is id and the prefix
     * is u, as written in the statement.
     */
    private void processLeftLeaf(Expression left, ColumnValuePair pair, @SuppressWarnings("rawtypes") Class expressType,
                                 SqlParserResult result) {
        if (left instanceof Column) {
            Column column = (Column) left;
            pair.setColumnName(column.getColumnName());
            pair.setColumnPrefix(column.getTable().getName());
            pair.setExpressType(expressType);
            // 如果是join连接的表中的字段
            JoinInfo joinInfo = result.getJoin(column.getTable().getName());
            if (joinInfo != null) {
                joinInfo.addColumnValuePair(pair);
            }
        } else if (left instanceof LongValue) {
            LongValue lv = (LongValue) left;
            long value = lv.getValue();
            pair.setColumnName(String.valueOf(value));
            pair.setExpressType(expressType);
        }
    }

    /**
     * Literals and functions set the value directly, while a ? sets it from the parameter and is
     * the only case that advances index. A column on the right, as in a join's a.id = b.id, leaves
     * the value null.
     */
    private void processRightLeaf(Expression right, ColumnValuePair pair, DefaultStatementMapper ms, Object parameter,
                                  SqlParserResult result) {
        setPlainColumnValue(right, pair);
        boolean success = setPlaceHolderColumnValue(right, pair, ms, index, parameter);
        if (success) {
            index++;
        }
    }

    /**
     * Returns whether the expression was a literal or a function. Quotes are dropped from strings
     * and numbers keep their type, so 5 becomes Long 5 and 2.5 becomes Double 2.5.
     */
    protected boolean setPlainColumnValue(Expression express, ColumnValuePair pair) {
        if (express instanceof StringValue) {
            StringValue sv = (StringValue) express;
            String value = sv.getValue();
            pair.setColumnValue(value);
            return true;
        } else if (express instanceof LongValue) {
            LongValue lv = (LongValue) express;
            long value = lv.getValue();
            pair.setColumnValue(value);
            return true;
        } else if (express instanceof DoubleValue) {
            DoubleValue dv = (DoubleValue) express;
            double value = dv.getValue();
            pair.setColumnValue(value);
            return true;
        } else if (express instanceof Function) {
            Function fun = (Function) express;
            String funcName = fun.getName();
            ExpressionList expList = fun.getParameters();
            Object value = callFunction(funcName, expList);
            pair.setColumnValue(value);
            return true;
        }
        return false;
    }

    /**
     * Accepts at most one argument; more than one raises TableRuleParseException. Only a string
     * literal argument reaches the function, as its second argument with null first; otherwise,
     * and for no argument, the value is null.
     */
    private Object callFunction(String funcName, ExpressionList list) {
        Object funcValue = null;
        ExpressionFunction func = (ExpressionFunction) FunctionRegistry.getFunction("expressionFunctions", funcName);
        @SuppressWarnings("rawtypes")
        List exList = (list == null) ? new ArrayList() : list.getExpressions();
        if (exList != null && exList.size() <= 1) {
            Expression ex = exList.isEmpty() ? null : (Expression) exList.get(0);
            if (ex instanceof StringValue) {
                StringValue sv = (StringValue) ex;
                funcValue = func.func(null, sv.getValue());
            }
            return funcValue;
        } else {
            throw new TableRuleParseException(new StringBuilder(String.valueOf(funcName))
                .append(" function must have only one parameter.").toString());
        }
    }

    /**
     * The index argument, not the field, chooses the mapper. The caller passes in the field and
     * advances it when this returns true.
     */
    protected boolean setPlaceHolderColumnValue(Expression express, ColumnValuePair pair, DefaultStatementMapper ms,
                                                int index, Object parameter) {
        if (express instanceof JdbcParameter) {
            // The mapper at this position names the property whose value, read by getter chain
            // from the parameter object, becomes the pair's value. The pair also stores that
            // property name and the marker number.
            ParameterMapper pm = ms.getParameterMapper(index);
            Object columnValue = ReflectionUtil.getFieldValueWithChainByGetMethod(parameter, pm.getProperty());
            pair.setColumnValue(columnValue);
            pair.setPlaceHolder(true);
            pair.setPlaceHolderIndex(index);
            pair.setPlaceHolderPropertyName(pm.getProperty());
            return true;
        }
        return false;
    }

    /**
     * Records the main table's name, alias and schema, then adds a JoinInfo for each join with its
     * kind flags and ON text.
     */
    private void setTable(DefaultStatementMapper ms, SqlParserResult result, ParsedTable table, Object parameter) {
        Table tbl = table.getTable();
        TableInfo tableInfo = new TableInfo();
        tableInfo.setTableName(tbl.getName());
        tableInfo.setAlias(tbl.getAlias());
        tableInfo.setSchema(tbl.getSchemaName());
        // add table info to result;
        result.setTable(tableInfo);
        // handle join info
        if (table.isJoin()) {
            List<Join> joins = table.getJoins();
            Iterator<Join> iter = joins.iterator();
            while (iter.hasNext()) {
                Join join = iter.next();
                // Each joined item is taken as a table; a sub-select here fails the cast and
                // becomes a SqlParseException.
                Table t = (Table) join.getRightItem();
                JoinInfo joinInfo = new JoinInfo(t.getSchemaName(), t.getName(), t.getAlias());
                joinInfo.setFull(join.isFull());
                joinInfo.setLeft(join.isLeft());
                joinInfo.setOuter(join.isOuter());
                joinInfo.setRight(join.isRight());
                joinInfo.setOnExpression(join.getOnExpression().toString());
                // The join is added before its ON condition is walked so that processLeftLeaf can
                // find it by prefix and attach the pairs. Those pairs also go to the FROM-clause
                // list.
                result.addJoin(joinInfo);
                doParseWhereClause(join.getOnExpression(), ms, parameter, result, true);
            }
        }
    }
}

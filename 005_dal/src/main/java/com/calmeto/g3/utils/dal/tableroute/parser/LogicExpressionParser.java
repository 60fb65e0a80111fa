/*
 * Turns a boolean condition string into a tree of criterion objects by wrapping it in a throwaway
 * SELECT, letting JSqlParser build the WHERE tree, and walking that tree. And/Or nodes are pushed
 * on a stack while their children are parsed. Comparison and BETWEEN leaves are built through
 * Criterions and fill the left or right slot of the node on top. processRecursion links each
 * finished And/Or subtree into its parent, and the node left at the bottom of the stack is popped
 * as the result. All calls on one instance share that stack.
 */
package com.calmeto.g3.utils.dal.tableroute.parser;

import com.calmeto.g3.utils.dal.exception.TableRuleParseException;
import com.calmeto.g3.utils.dal.tableroute.expression.AndCriterion;
import com.calmeto.g3.utils.dal.tableroute.expression.BetweenAndCriterion;
import com.calmeto.g3.utils.dal.tableroute.expression.CriterionExpression;
import com.calmeto.g3.utils.dal.tableroute.expression.Criterions;
import com.calmeto.g3.utils.dal.tableroute.expression.EqualToCriterion;
import com.calmeto.g3.utils.dal.tableroute.expression.GreaterThanCriterion;
import com.calmeto.g3.utils.dal.tableroute.expression.GreaterThanEqualsToCriterion;
import com.calmeto.g3.utils.dal.tableroute.expression.LessThanCriterion;
import com.calmeto.g3.utils.dal.tableroute.expression.LessThanEqualsToCriterion;
import com.calmeto.g3.utils.dal.tableroute.expression.OrCriterion;
import com.calmeto.g3.utils.dal.tableroute.function.ExpressionFunction;
import com.calmeto.g3.utils.dal.tableroute.function.FunctionRegistry;

import java.io.StringReader;
import java.util.List;
import java.util.Stack;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

public class LogicExpressionParser implements ExpressionParser {
    /**
     * These markers tell a subtree which slot of its parent to fill. BOTH marks the root call and
     * matches neither side, so nothing is linked above the root.
     */
    private static final String LEFT = "left";
    private static final String RIGHT = "right";
    private static final String BOTH = "both";

    /**
     * Holds the And/Or nodes still being built. The top is the node that new leaves attach to, and
     * the bottom ends up as the root. A lone comparison with no And/Or is pushed here directly so
     * it can be popped as the result.
     */
    private Stack<CriterionExpression> criterionStack = new Stack<CriterionExpression>();

    public CriterionExpression parseExpression(String expression) {
        CCJSqlParserManager parserManager = new CCJSqlParserManager();
        // The condition becomes the WHERE clause of a dummy query, so "id > 5" parses as select *
        // from PlaceHolder where id > 5; the table name only satisfies the grammar.
        String sql = new StringBuilder("select * from PlaceHolder where ").append(expression).toString();
        try {
            Select select = (Select) parserManager.parse(new StringReader(sql));
            PlainSelect body = (PlainSelect) select.getSelectBody();
            Expression whereExpress = body.getWhere();
            doParseExpression(whereExpress, BOTH);
            // If nothing was pushed, for example when the condition is only an IN test, pop throws
            // EmptyStackException. The catch below wraps it the same way as a syntax error or a
            // failed cast.
            return getParsedCriterion();
        } catch (Exception e) {
            throw new TableRuleParseException(new StringBuilder("parse expresson: ").append(expression)
                    .append(" failed.").toString(), e);
        }
    }

    /**
     * Any expression type not tested here adds nothing to the tree.
     */
    private void doParseExpression(Expression express, String leftOrRight) {
        if (express instanceof AndExpression) {           // and
            AndExpression and = (AndExpression) express;
            // The And node is pushed before its children are parsed so that their leaves find it
            // on top of the stack.
            criterionStack.push(new CriterionExpression(new AndCriterion()));
            processRecursion(and, leftOrRight);
        } else if (express instanceof OrExpression) {     // or
            OrExpression or = (OrExpression) express;
            criterionStack.push(new CriterionExpression(new OrCriterion()));
            processRecursion(or, leftOrRight);
        } else if (express instanceof GreaterThan) {     // >
            parseBinaryExpression(express, leftOrRight, GreaterThanCriterion.class);
        } else if (express instanceof MinorThan) {       // <
            parseBinaryExpression(express, leftOrRight, LessThanCriterion.class);
        } else if (express instanceof EqualsTo) {        // =
            parseBinaryExpression(express, leftOrRight, EqualToCriterion.class);
        } else if (express instanceof GreaterThanEquals) { // >=
            parseBinaryExpression(express, leftOrRight, GreaterThanEqualsToCriterion.class);
        } else if (express instanceof MinorThanEquals) {   // <=
            parseBinaryExpression(express, leftOrRight, LessThanEqualsToCriterion.class);
        } else if (express instanceof Between) {         // between
            parseBetweenAnd(express, leftOrRight, BetweenAndCriterion.class);
        }
    }

    /**
     * Trace for "a = 1 and b = 2 or c = 3", which parses as Or(And(a,b), c): Or is pushed, then
     * And is pushed, and a fills And.left. The first link sets Or.left to And and pushes And back.
     * b fills And.right. The second link sets Or.left again and leaves And off the stack. Finally
     * c fills Or.right.
     */
    private void processRecursion(BinaryExpression binaryExpress, String leftOrRight) {
        Expression left = binaryExpress.getLeftExpression();
        doParseExpression(left, LEFT);
        // Attaches the child node to its parent right after the child's left side is done, but
        // keeps the child on top so its right side still attaches to it.
        linkChildToParent(leftOrRight, false);
        Expression right = binaryExpress.getRightExpression();
        doParseExpression(right, RIGHT);
        // The child is now complete, so it is popped for good. Without this pop, the parent's
        // right operand would be attached to the child instead.
        linkChildToParent(leftOrRight, true);
    }

    private void linkChildToParent(String leftOrRight, boolean canPop) {
        if (criterionStack.size() > 1) {
            CriterionExpression current = criterionStack.pop();
            CriterionExpression parent = criterionStack.peek();
            if (LEFT.equals(leftOrRight)) {
                parent.getCriterion().setLeftCriterion(current.getCriterion());
            }
            if (RIGHT.equals(leftOrRight)) {
                parent.getCriterion().setRightCriterion(current.getCriterion());
            }
            if (!canPop) {
                criterionStack.push(current);
            }
        }
    }

    /**
     * The column is the left side's full text, so any table qualifier stays. The value is the
     * right side's SQL text, so 5 arrives as the String "5", not a Long as in the between path; a
     * string literal gives its text without quotes, so 'BJ' arrives as "BJ".
     */
    private void parseBinaryExpression(Expression express, String leftOrRight, Class clazz) {
        @SuppressWarnings("unchecked")
        BinaryExpression arithmetic = (BinaryExpression) express;
        Expression left = arithmetic.getLeftExpression();
        String parameter = left.toString();
        Expression right = arithmetic.getRightExpression();
        Object target = (right instanceof StringValue) ? ((StringValue) right).getValue() : right.toString();
        // A comparison has a single value, so the second bound is null.
        CriterionExpression criterion = Criterions.createCriterion(clazz, (Comparable) target, null, parameter);
        setLeftOrRightCriterion(leftOrRight, criterion);
    }

    private void parseBetweenAnd(Expression express, String leftOrRight, @SuppressWarnings("rawtypes") Class criterionClass) {
        Between between = (Between) express;
        // The left side must be a plain column; anything else fails the cast and surfaces as
        // TableRuleParseException. Only the bare column name is kept, so t.id becomes id, unlike
        // the comparison path.
        Column column = (Column) between.getLeftExpression();
        String parameter = column.getColumnName();
        Expression start = between.getBetweenExpressionStart();
        Expression end = between.getBetweenExpressionEnd();
        // For "id between 1 and 100" the start is Long 1 and the end is Long 100, so the bounds
        // keep their numeric types.
        Object startValue = processBetweenItem(start);
        Object endValue = processBetweenItem(end);
        CriterionExpression criterionExpression = Criterions.createCriterion(criterionClass, (Comparable) startValue,
                (Comparable) endValue, parameter);
        setLeftOrRightCriterion(leftOrRight, criterionExpression);
    }

    private void setLeftOrRightCriterion(String leftOrRight, CriterionExpression target) {
        // An empty stack means the whole condition is this one leaf, so it becomes the root.
        if (criterionStack.empty()) {
            criterionStack.push(target);
        } else {
            CriterionExpression current = criterionStack.peek();
            if (LEFT.equals(leftOrRight)) {
                current.getCriterion().setLeftCriterion(target.getCriterion());
            } else if (RIGHT.equals(leftOrRight)) {
                current.getCriterion().setRightCriterion(target.getCriterion());
            }
        }
    }

    /**
     * Maps a bound to a Java value: a function call result, string text without quotes, a Long or
     * a Double. Any other expression gives null.
     */
    private Object processBetweenItem(Expression item) {
        Object result = null;
        if (item instanceof Function) {
            Function fun = (Function) item;
            String funcName = fun.getName();
            ExpressionList expList = fun.getParameters();
            result = processFunc(funcName, expList);
        } else if (item instanceof StringValue) {
            StringValue sv = (StringValue) item;
            result = sv.getValue();
        } else if (item instanceof LongValue) {
            LongValue lv = (LongValue) item;
            result = lv.getValue();
        } else if (item instanceof DoubleValue) {
            DoubleValue dv = (DoubleValue) item;
            result = dv.getValue();
        }
        return result;
    }

    private Object processFunc(String funcName, ExpressionList list) {
        Object funcValue = null;
        ExpressionFunction func = (ExpressionFunction) FunctionRegistry.getFunction("expressionFunctions", funcName);
        @SuppressWarnings("rawtypes")
        List exList = list.getExpressions();
        // More than one argument, or a null expression list, goes to the exception below. A single
        // string literal is passed as the function's second argument with null first; any other
        // single argument leaves the value null.
        if (exList != null && exList.size() <= 1) {
            Expression ex = (Expression) exList.get(0);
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

    private CriterionExpression getParsedCriterion() {
        return criterionStack.pop();
    }

}

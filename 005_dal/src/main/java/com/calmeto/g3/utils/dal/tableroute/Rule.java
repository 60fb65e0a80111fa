/*
 * Holds one split rule of a table rule: its column parameters, a parsed criterion expression, and
 * split info giving the table suffix and data source name. getMatchResult turns each parameter
 * into a value and then evaluates the criterion on those values. A value comes from the parsed
 * SQL's column-value pairs, or, failing that, from a mapped property read off the statement
 * parameter through a getter chain. A rule counts as column-matched only when every parameter
 * resolves, and only then is the criterion tried. setSplitInfo must be called before getSuffix,
 * getDs, getDsName or hasSuffix, since all four read splitInfo.
 */
package com.calmeto.g3.utils.dal.tableroute;

import com.calmeto.g3.utils.dal.datasource.DataSourceRepository;
import com.calmeto.g3.utils.dal.support.ReflectionUtil;
import com.calmeto.g3.utils.dal.tableroute.expression.BetweenAndCriterion;
import com.calmeto.g3.utils.dal.tableroute.expression.CriterionExpression;
import com.calmeto.g3.utils.dal.tableroute.parser.ExpressionParser;
import com.calmeto.g3.utils.dal.tableroute.parser.ExpressionParsers;
import com.calmeto.g3.utils.dal.tableroute.sql.SqlParserResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

public class Rule {
    /**
     * Separator for the parameter list given to setParameters; pieces are not trimmed, so "a, b"
     * gives "a" and " b".
     */
    private static final String SPLIT = ",";
    /**
     * Appended after every parameter in getParametersKey, the last one included.
     */
    private static final String KEY_SPLIT = "_";
    
    private RuleStyle style = RuleStyle.Normal; 
    private String name;
    private List<String> parameters;
    private String rawParameters;
    private String rawExpression;
    /**
     * Parsed form of rawExpression, set together with it in setExpression; its criterion decides
     * whether the rule matches.
     */
    private CriterionExpression expression;
    private ParameterRelation pRelation;
    private TableSplitInfo splitInfo;
    /**
     * Owning table rule, linked by TableRule.addRule.
     */
    private TableRule tableRule;
    
    public void setSplitInfo(TableSplitInfo splitInfo) {
        this.splitInfo = splitInfo;
    }
    
    public TableRule getTableRule() {
        return tableRule;
    }

    public void setTableRule(TableRule tableRule) {
        this.tableRule = tableRule;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getParameters() {
        return parameters;
    }
 
    /**
     * Splits on commas into a fixed-size list backed by the array; rawParameters is not updated
     * here and has its own setter.
     */
    public void setParameters(String parameters) {
        String[] params = parameters.split(SPLIT);
        this.parameters = Arrays.asList(params);
    }

    public CriterionExpression getExpression() {
        return expression;
    }

    /**
     * The raw text is stored before parsing, so it is set even if parsing throws.
     */
    public void setExpression(String expression) {
        this.rawExpression = expression;
        ExpressionParser parser = ExpressionParsers.newDefaultExpressionParserChain();
        this.expression = parser.parseExpression(expression);
    }
    
    public String getSuffix() {
        return splitInfo.getSuffix();
    }
    
    public DataSource getDs() {
        return DataSourceRepository.getDataSource(splitInfo.getDsName());
    }
    
    public String getDsName() {
        return splitInfo.getDsName();
    }
    
    /**
     * When true, TableRule.doMatchRule takes the rule for non-insert statements without evaluating
     * it.
     */
    public boolean isBetweenAndExpression() {
        return (this.expression.getCriterion() instanceof BetweenAndCriterion);
    }
    
    public boolean hasSuffix() {
        return this.splitInfo.hasSuffix();
    }
    
    /**
     * Column match needs every parameter resolved (see isColumnMatch); values are then collected
     * in parameter order, paired with the column name, and passed to the criterion. Example: with
     * parameters user_id and order_id, where user_id is a parsed column and order_id has no mapped
     * property, both flags stay false.
     */
    public MatchResult getMatchResult(DefaultStatementMapper ms, SqlParserResult result, Object parameter) {
        MatchResult matchResult = new MatchResult();
        List<Index> indexes = getColumnIndexes(ms, result);
        
        if (isColumnMatch(indexes)) {
            matchResult.setColumnMatched(true);
            List<Parameter> params = new ArrayList<Parameter>();
            
            for (int index = 0; index < indexes.size(); index ++) {
                Index i = indexes.get(index);
                Object value = this.getPropertyValue(i, result, parameter);
                Parameter param = new Parameter(i.columnName, value);
                params.add(param);
            }
            
            if (expression.getCriterion().evaluate(params)) {
                matchResult.setRuleMatched(true);
            }
            
            return matchResult;
        }
        
        return matchResult;
    }
    
    /**
     * Column-pair parameters read the parsed value at the stored index; others read the mapped
     * property path from the statement parameter through getters.
     */
    private Object getPropertyValue(Index index, SqlParserResult result, Object parameter) {    
        Object value = null;
        if (index.isOwnedByColumnValuePairs) {
            value = result.getColumnValue(index.index);
        } else {   
            value = ReflectionUtil.getFieldValueWithChainByGetMethod(parameter, index.prop);
        }
        
        return value;
    }
    
    /**
     * Example: parameters [user_id, order_id] give "user_id_order_id_"; joined tables compare
     * these keys.
     */
    public String getParametersKey() {
        StringBuffer sb = new StringBuffer();
        Iterator<String> iter = this.parameters.iterator();
        while (iter.hasNext()) {
            String param = iter.next();
            sb.append(param).append(KEY_SPLIT);
        }
        return sb.toString();
    }
    
    /**
     * Only negative indexes (-1 for an unresolved parameter) are summed, so the sum stays zero
     * exactly when every parameter resolved; an empty list never matches.
     */
    private boolean isColumnMatch(List<Index> indexes) {
        if (indexes.size() == 0) {
            return false;
        }
        
        int sum = 0;
        for (int index = 0; index < indexes.size(); index ++) {
            Index i = indexes.get(index);
            if (i.index < 0) {
                sum += i.index;
            }
        }
        
        if (sum >= 0) {
            return true;
        }
        
        return false;
    }
    
    /**
     * For each parameter, a non-negative column index from the parsed SQL wins; otherwise the
     * statement mapper's property for that name is used, with index 1 as a marker when found and
     * -1 when not.
     */
    private List<Index> getColumnIndexes(DefaultStatementMapper ms, SqlParserResult result) {
        List<Index> indexes = new ArrayList<Index>();
        
        for (int index = 0;index < this.parameters.size(); index ++) {
            Index indexInfo = new Index();
            String param = this.parameters.get(index);
            int i = result.getColumnIndex(param);
            if (i < 0) {
                indexInfo.isOwnedByColumnValuePairs = false;
                String prop = ms.getProperty(param);
                indexInfo.prop = prop;
                indexInfo.index = (prop == null) ? -1 : 1;
            } else {
                indexInfo.isOwnedByColumnValuePairs = true;
                indexInfo.index = i;
            }
            indexInfo.columnName = param;            
            indexes.add(indexInfo);
        }
        return indexes;
    }
    
    public RuleStyle getStyle() {
        return style;
    }

    public void setStyle(RuleStyle style) {
        this.style = style;
    }
    
    public String getRawParameters() {
        return rawParameters;
    }

    public void setRawParameters(String rawParameters) {
        this.rawParameters = rawParameters;
    }
    
    public ParameterRelation getPRelation() {
        return pRelation;
    }

    public void setPRelation(ParameterRelation relation) {
        this.pRelation = relation;
    }
    
    public String getRawExpression() {
        return rawExpression;
    }

    /**
     * Per-parameter lookup result: index is the column position when isOwnedByColumnValuePairs is
     * set, otherwise only a found or not-found marker for prop.
     */
    class Index {
        public int index;
        public String columnName;
        public boolean isOwnedByColumnValuePairs;
        public String prop;
    };
    
}

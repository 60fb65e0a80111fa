/*
 * Applies SQL aggregate functions in memory to rows already fetched from several tables. Rows are
 * grouped by the joined values of their non-function columns. Each group collects, per function
 * name, the function-column values of its rows, together with a fresh result object. Each
 * registered SqlFunction then reduces its list. The result is written into the group's object, or
 * replaces the object when the rows are plain JDK values. The returned list holds one object per
 * group.
 */
package com.calmeto.g3.utils.dal.executor;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.support.ObjectInstancer;
import com.calmeto.g3.utils.dal.support.ReflectionUtil;
import com.calmeto.g3.utils.dal.support.TypeUtil;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.function.FunctionRegistry;
import com.calmeto.g3.utils.dal.tableroute.sql.function.FuncParameter;
import com.calmeto.g3.utils.dal.tableroute.sql.function.SqlFunction;
import com.calmeto.g3.utils.dal.tableroute.sql.function.SqlFunctionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Default implementation for w/sql func pivot select mode
 * 
 * 
 */
public class DefaultWithSqlFunctionMultiSelectExecutor implements WithSqlFunctionMultiSelectExecutor {

	/**
	 * Grouping must finish before any function runs, because each function needs a group's
	 * complete value list. objs is cleared afterwards, so the caller's list ends up empty.
	 * Example: rows (dept A, sal 10), (A, 20), (B, 5) with a summing function on sal give groups
	 * "A_" and "B_" with lists [10, 20] and [5], and results 30 and 5.
	 */
	@Override
	public List<Object> executeWithSqlFunc(DALConfiguration config, DefaultStatementMapper ms,
			SqlFunctionInfo sqlFuncInfo, List<Object> objs) {

		// 待返回结果对象
		List<Object> newObjList = new ArrayList<>();
		// 分组
		Map<String, ProperyValuePairs> group = createProperyValuePairsGroup(sqlFuncInfo, objs);
		// 处理函数
		doHandleFunction(sqlFuncInfo, group);
		// 生成结果对象
		createFuncResult(group, newObjList);
		// 清除无用对象
		objs.clear();

		return newObjList;
	}

	/**
	 * Results follow HashMap iteration order of the group keys, not the order of the input rows.
	 */
	@SuppressWarnings("unchecked")
	private void createFuncResult(Map<String, ProperyValuePairs> group, @SuppressWarnings("rawtypes") List newObjList) {

		Iterator<ProperyValuePairs> iter = group.values().iterator();
		while (iter.hasNext()) {
			ProperyValuePairs pairs = iter.next();
			newObjList.add(pairs.getNewObj());
		}
	}

	/**
	 * Function names are upper-cased before the "sqlFunctions" registry lookup. newObj is read
	 * again for each function because a JDK-typed group object is replaced by the previous
	 * function's result.
	 */
	private void doHandleFunction(SqlFunctionInfo sqlFuncInfo, Map<String, ProperyValuePairs> group) {

		Iterator<String> iter = group.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			ProperyValuePairs pvps = group.get(key);
			@SuppressWarnings("unchecked")
			List<FuncParameter> fpList = sqlFuncInfo.getFpList();
			for (int index = 0; index < fpList.size(); index++) {
				Object newObj = pvps.getNewObj();
				FuncParameter fp = fpList.get(index);
				List<Object> fcValueList = pvps.getFuncValueList(fp.getFuncName());
				SqlFunction sqlFunc = (SqlFunction) FunctionRegistry.getFunction("sqlFunctions", fp
						.getFuncName().toUpperCase());
				Object funcResult = sqlFunc.doFunc(fcValueList);
				// For a JDK-typed group, such as a bare number from a count query, the result
				// replaces the object. Otherwise it is set on the field named by the real function
				// column.
				if (TypeUtil.isJdkClass(newObj)) {
					pvps.setNewObj(funcResult);
				} else {
					ReflectionUtil.setFieldValue(newObj, fp.getRealFuncColumnName(), funcResult);
				}
			}
		}

	}

	/**
	 * The first row for a key creates the pairs and the starting object. Later rows with the same
	 * key only add their function values. For JDK-typed rows the starting object is TypeUtil's
	 * countable default for that row instead of a copy.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, ProperyValuePairs> createProperyValuePairsGroup(SqlFunctionInfo sqlFuncInfo,
			@SuppressWarnings("rawtypes") List objs) {

		Map<String, ProperyValuePairs> properyValuePairsGroup = new HashMap<>();
		Iterator<Object> iter = objs.iterator();
		while (iter.hasNext()) {
			Object row = iter.next();

			String key = createNonFuncPropertyKey(sqlFuncInfo.getNonFpList(), row);

			if (!properyValuePairsGroup.containsKey(key)) {
				ProperyValuePairs pairs = new ProperyValuePairs();
				addFuncKeyValueMap(sqlFuncInfo, pairs, row);
				if (TypeUtil.isJdkClass(row)) {
					Object defaultValue = TypeUtil.getCountableDefaultValue(row);
					pairs.setNewObj(defaultValue);
				} else {
					Object newObj = createNewObject(sqlFuncInfo, row);
					pairs.setNewObj(newObj);
				}
				properyValuePairsGroup.put(key, pairs);
			} else {
				ProperyValuePairs pairs = properyValuePairsGroup.get(key);
				addFuncKeyValueMap(sqlFuncInfo, pairs, row);
			}

		}

		return properyValuePairsGroup;
	}

	/**
	 * Each value is added with a trailing "_". Example: dept A and year 2020 give "A_2020_", and a
	 * null value adds "null_". With an empty nonFpList every row gets "" and all rows fall into
	 * one group.
	 */
	private String createNonFuncPropertyKey(List<String> nonFpList, Object row) {

		StringBuffer sb = new StringBuffer();
		Iterator<String> iter = nonFpList.iterator();
		while (iter.hasNext()) {
			String nonFuncProperty = iter.next();
			Object nonFuncPropertyValue = ReflectionUtil.executeGetterMethodByField(row, nonFuncProperty, null);
			sb.append(nonFuncPropertyValue).append("_");
		}
		return sb.toString();
	}

	/**
	 * Adds one value per function parameter under its function name, so every row adds to the list
	 * of every function.
	 */
	private void addFuncKeyValueMap(SqlFunctionInfo sfInfo, ProperyValuePairs pairs, Object row) {

		List<FuncParameter> fpList = sfInfo.getFpList();
		for (int i = 0; i < fpList.size(); i++) {
			FuncParameter fp = fpList.get(i);
			String fName = fp.getFuncName();
			String fColumnName = fp.getRealFuncColumnName();
			Object fValue = ReflectionUtil.getFieldValueWithChainByGetMethod(row, fColumnName);
			pairs.addFuncValueList(fName, fValue);
		}
	}

	/**
	 * Chooses how to build a group's template from the shape of the first row: a JDK value, a Map,
	 * or another object.
	 */
	@SuppressWarnings("unchecked")
	private Object createNewObject(SqlFunctionInfo sqlFuncInfo, Object row) {

		// 如果是jdk类型的对象直接返回
		if (TypeUtil.isJdkClass(row)) {
			return row;
		}

		// 如果是Map类型的对象生成一个新的Map对象
		if (row instanceof Map) {
			return createNewMapObject(sqlFuncInfo, row);
		}

		// 生成其他自定义对象
		return createNewCustomObject(sqlFuncInfo, row);
	}

	private Object createNewCustomObject(SqlFunctionInfo sqlFuncInfo, Object row) {

		// Needs a class that can be instantiated without arguments, and a new instance per group.
		// Only non-function columns are copied here; doHandleFunction sets the function columns later.
		Object newObj = ObjectInstancer.newInstance(row.getClass(), false);

		List<String> nonFpList = sqlFuncInfo.getNonFpList();
		for (int index = 0; index < nonFpList.size(); index++) {
			String nonFp = nonFpList.get(index);
			Object nonFpValue = ReflectionUtil.getFieldValueWithChainByGetMethod(row, nonFp);
			ReflectionUtil.setFieldValue(newObj, nonFp, nonFpValue);
		}

		return newObj;
	}

	/**
	 * Copies entries into a new HashMap, so the source row is left untouched. Keys are matched
	 * against nonFpList with contains, so only keys equal to those names count as grouping
	 * columns.
	 */
	@SuppressWarnings("unchecked")
	private Object createNewMapObject(SqlFunctionInfo sqlFuncInfo, Object row) {

		Map old = (Map) row;
		Map newMap = new HashMap();

		Iterator<Map.Entry<Object, Object>> iter = old.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Object, Object> entry = iter.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			// Non-function (grouping) columns keep their value. Other entries with a countable
			// default are reset to it; entries without one keep their value.
			Object countableValue = sqlFuncInfo.getNonFpList().contains(key) ? value : TypeUtil.getCountableDefaultValue(value);
			if (countableValue == null) {
				countableValue = value;
			}
			newMap.put(key, countableValue);
		}

		return newMap;
	}

}

package com.calmeto.g3.utils.dal.tableroute.sql.function;

import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.sql.TargetColumn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 注意：这个类仅仅提供查询返回记录时用到，如果需要在sql中使用函数，需要继承SqlFunction对应的函数接口，同样需要自己控制对分表后返回数据的再处理。 
 * SQL函数类，此类接口只提供查询。
 *
 */
public class SqlFunctionInfo {

	/**
	 * Instances are built only through instance().
	 */
	private SqlFunctionInfo(){};
	
	/** 函数列表 */
	private List<FuncParameter> fpList;
	
	/** 对应的非函数列 */
	private List<String> nonFpList;

	/**
	 * 初始化SQLFuntionInfo
	 * 
	 * @param ms	语句映射
	 * @param tcs	被解析的目标列
	 * @return SQLFuntionInfo
	 */
	public static SqlFunctionInfo instance(DefaultStatementMapper ms, List<TargetColumn> tcs){
		
		SqlFunctionInfo sqlFuncInfo = new SqlFunctionInfo();
		
		List<FuncParameter> fpList = new ArrayList<FuncParameter>();
		List<String> nonFpList = new ArrayList<String>();
		
		Iterator<TargetColumn> iter = tcs.iterator();
		while (iter.hasNext()) {
			TargetColumn tc = iter.next();
			// 处理函数等式
			if( tc.getFunction() != null && isValidFuncColumn(tc.getFunction()) ){
				FuncParameter fp = new FuncParameter();
				fp.setFuncName(tc.getFunction());
				fp.setFuncParameter(tc.getColumnName());
				fp.setFuncColumn(tc.getAlias());
				
				if ( tc.getAlias() != null ){
					fp.setFuncProperty(ms.getProperty(tc.getAlias()));
				}else{
					fp.setFuncProperty(ms.getProperty(tc.getColumnName()));
				}
				
				fpList.add(fp);
			}else{
				// Wildcard columns are left out of the non-function list. That list holds property
				// names, not column names: of the alias when there is one, as for function columns.
				if ( !tc.isAllColumns() ){
					String nonFpProperty = ms.getProperty(tc.getAlias() != null ? tc.getAlias() : tc.getColumnName());
					nonFpList.add(nonFpProperty);
				}
			}
		}
		
		sqlFuncInfo.setFpList(fpList);
		sqlFuncInfo.setNonFpList(nonFpList);
		
		return sqlFuncInfo;
	}
	
	/**
	 * 是否合法的函数列，目前所有函数都视为合法
	 * 
	 * @param funcName	函数名
	 * @return boolean true/false
	 */
	private static boolean isValidFuncColumn(String funcName){
		// Always true, so every column with a non-null function is treated as a function column.
		return true;
	}
	
	/**
	 * 是否有函数
	 * 
	 * @return boolean
	 */
	public boolean hasFunc(){
		// False both for a null list and for an empty one.
		if ( this.fpList != null && this.fpList.size() > 0){
			return true;
		}else{
			return false;
		}
	}

	public List<FuncParameter> getFpList() {
		return fpList;
	}

	public void setFpList(List<FuncParameter> fpList) {
		this.fpList = fpList;
	}

	public List<String> getNonFpList() {
		return nonFpList;
	}

	public void setNonFpList(List<String> nonFpList) {
		this.nonFpList = nonFpList;
	}
	
	
}

/*
 * Removes one DB2 isolation clause, such as "with ur", from SQL text and leaves the rest of the
 * statement as it was.
 */
package com.calmeto.g3.utils.dal.tableroute.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * db2的序列化字段with rr，with rs，with cs，with ur具有相应的语法特性，不用被处理
 * 
 *
 */
public class DB2SQLFilter implements SQLFilter {

	private static List<String> excludes= new ArrayList<String>();
	
	static {
		excludes.add("WITH RR");
		excludes.add("WITH RS");
		excludes.add("WITH CS");
		excludes.add("WITH UR");
		
		excludes.add("With RR");
		excludes.add("With RS");
		excludes.add("With CS");
		excludes.add("With UR");
		
		excludes.add("With rr");
		excludes.add("With rs");
		excludes.add("With cs");
		excludes.add("With ur");
		
		excludes.add("with RR");
		excludes.add("with RS");
		excludes.add("with CS");
		excludes.add("with UR");
		
		excludes.add("with rr");
		excludes.add("with rs");
		excludes.add("with cs");
		excludes.add("with ur");
	}
	
	public String filter(String sql) {
		String result=sql;
		for(int i=0;i<excludes.size();i++){
			String clause=excludes.get(i);
			int position=sql.indexOf(clause);
			// A match counts only if it starts after the first character. The first listed
			// spelling that is found wins, and only its first occurrence is removed, so "select *
			// from t with ur" becomes "select * from t ".
			if(position>0){
				String before=sql.substring(0, position);
				String after=sql.substring(position+clause.length());
				result=before+after;
				break;
			}
		}
		
		return result;
	}

}

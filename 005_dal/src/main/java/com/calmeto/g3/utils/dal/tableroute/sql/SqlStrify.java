/*
 * Appends a split suffix from SplitParam to the table name in a SQL string, finding the name by
 * text search around keywords rather than by parsing. changeTable picks a path by statement type.
 * Insert, update, delete and non-join select each cut the text between two keywords (INTO and "(",
 * UPDATE and SET, FROM and WHERE), trim it and add the suffix. Join select instead suffixes a
 * whole-word occurrence of each listed table. The keyword paths all find their positions through
 * getKeyWordIndex, reading spellings from four static maps.
 */
package com.calmeto.g3.utils.dal.tableroute.sql;

import com.calmeto.g3.utils.dal.executor.SplitParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlStrify {	

	//insert sql关键字
	private static final String INTO = "1";
	private static final String LEFT_BRACKET = "2";
	
	//update sql关键字
	private static final String UPDATE = "3";
	private static final String SET = "4";

	//delete/select sql关键字
	private static final String FROM = "5";
	private static final String WHERE = "6";
	
	
	/**
	 * Each map sends a clause marker (the constants above) to the spellings searched for it. Only
	 * all-lowercase and all-uppercase forms are listed, so a keyword written as "Where" or "Into"
	 * is not found. The static block fills the maps once when the class loads, before any call can
	 * read them.
	 */
	private static final Map<String, List<String>> insertKeyWordMap = new HashMap<String, List<String>>(); 
	private static final Map<String, List<String>> updateKeyWordMap = new HashMap<String, List<String>>(); 
	private static final Map<String, List<String>> deleteKeyWordMap = new HashMap<String, List<String>>(); 
	private static final Map<String, List<String>> selectKeyWordMap = new HashMap<String, List<String>>(); 
	
	static {
		initInsertKeyWords();
		initUpdateKeyWords();
		initDeleteKeyWords();
		initSelectKeyWords();
	}
	
	private static void initInsertKeyWords() {
		List<String> into = new ArrayList<String>();
		into.add("into");
		into.add("INTO");
		insertKeyWordMap.put(INTO, into);
		
		List<String> leftBracket = new ArrayList<String>();
		leftBracket.add("(");
		insertKeyWordMap.put(LEFT_BRACKET, leftBracket);
	}
	
	private static void initUpdateKeyWords() {
		List<String> update = new ArrayList<String>();
		update.add("update");
		update.add("UPDATE");
		updateKeyWordMap.put(UPDATE, update);
		
		List<String> sets = new ArrayList<String>();
		sets.add("set");
		sets.add("SET");
		updateKeyWordMap.put(SET, sets);
	}
	
	private static void initDeleteKeyWords() {
		List<String> froms = new ArrayList<String>();
		froms.add("from");
		froms.add("FROM");
		deleteKeyWordMap.put(FROM, froms);
		
		List<String> wheres = new ArrayList<String>();
		wheres.add("where");
		wheres.add("WHERE");
		
		deleteKeyWordMap.put(WHERE, wheres);
	}
	
	private static void initSelectKeyWords() {
		
		List<String> froms = new ArrayList<String>();
		froms.add("from");
		froms.add("FROM");
		selectKeyWordMap.put(FROM, froms);
		
		List<String> wheres = new ArrayList<String>();
		wheres.add("where");
		wheres.add("WHERE");
		
		selectKeyWordMap.put(WHERE, wheres);
	}
	
	/**
	 * Dispatches on the trimmed type, with "get" and "paging" both meaning select; any other type
	 * returns null. sqlType must not be null, since trim is called on it before any comparison.
	 */
	public static String changeTable(String sql, String sqlType, SplitParam splitParam) {
		
		//insert sql
		if("insert".equals(sqlType.trim())) {
			return doInsertChangeTable(sql, splitParam);
		} else if("update".equals(sqlType.trim())) {  //update sql
			return doUpdateChangeTable(sql, splitParam);
		} else if("delete".equals(sqlType.trim())) {  //delete sql
			return doDeleteChangeTable(sql, splitParam);
		} else if("get".equals(sqlType.trim()) || "paging".equals(sqlType.trim())) {  //select sql
			return doSelectChangeTable(sql, splitParam);
		}
		
		
		return null;
	}
	
	/**
	 * Example: "insert into test_1 (a) values" with suffix "_001" gives intoIndex 7 and
	 * leftBracketIndex 19. The result is "insert into test_1_001(a) values".
	 */
	private static String doInsertChangeTable(String sql, SplitParam splitParam) {
		List<String> intoKeyWords = insertKeyWordMap.get(INTO);
		int intoIndex = getKeyWordIndex(sql, intoKeyWords);
		
		List<String> leftBracketKeyWords = insertKeyWordMap.get(LEFT_BRACKET);
		int leftBracketIndex = getKeyWordIndex(sql, leftBracketKeyWords);
		
		// Both INTO and a "(" must occur past position 0; a missing one gives -1 and substring
		// throws. The "(" search has no word bounds, so the first "(" anywhere in the statement is
		// used.
		String beforeInto = sql.substring(0, intoIndex + "into".length());
		// The tail starts at "(", so the name may be written directly against it.
		String afterLeftBracket = sql.substring(leftBracketIndex);
		String tableName = sql.substring(intoIndex + "into".length(), leftBracketIndex);
		tableName = tableName.trim() + splitParam.getSuffix();
		
		sql = beforeInto + " " + tableName + afterLeftBracket;
		
		return sql;
	}
	
	private static String doUpdateChangeTable(String sql, SplitParam splitParam) {
		List<String> updateKeyWords = updateKeyWordMap.get(UPDATE);
		int updateIndex = getKeyWordIndex(sql, updateKeyWords);
		
		List<String> setKeyWords = updateKeyWordMap.get(SET);
		int setIndex = getKeyWordIndex(sql, setKeyWords);
		
		// For "update test_1 set name = ? " the keyword sits at 0, which getKeyWordIndex reports
		// as -1, and setIndex is 14. The name is cut from 6 (-1 + 6 + 1) to 13, giving " test_1",
		// then trimmed. afterSet keeps the space before SET, so the result is "UPDATE test_1_001
		// set name = ? ".
		String afterSet = sql.substring(setIndex - 1);
		String tableName = sql.substring(updateIndex + "update".length() + 1, setIndex - 1);
		tableName = tableName.trim() + splitParam.getSuffix();
		
		// Whatever came before the UPDATE keyword is dropped, and the keyword is always written in
		// upper case.
		sql = "UPDATE " + tableName + afterSet;
		
		return sql;
	}
	
	/**
	 * Without a WHERE clause, everything after FROM is the table name.
	 */
	private static String doDeleteChangeTable(String sql, SplitParam splitParam) {
		List<String> fromKeyWords = deleteKeyWordMap.get(FROM);
		int fromIndex = getKeyWordIndex(sql, fromKeyWords);
		
		List<String> whereKeyWords = deleteKeyWordMap.get(WHERE);
		int whereIndex = getKeyWordIndex(sql, whereKeyWords);
		
		// For "delete from test_1 where name = ? ", fromIndex is 7 and whereIndex is 19. The name
		// " test_1" spans 11 to 18, and afterWhere starts at 18 with the space before WHERE,
		// giving "delete from test_1_001 where name = ? ".
		String beforeFrom = sql.substring(0, fromIndex + "from".length());
		String afterWhere = whereIndex > 0 ? sql.substring(whereIndex - 1) : "";
		String tableName = whereIndex > 0 ? sql.substring(fromIndex + "from".length(), whereIndex - 1) : sql.substring(fromIndex + "from".length());
		tableName = tableName.trim() + splitParam.getSuffix();
		
		sql = beforeFrom + " " + tableName + afterWhere;
		
		return sql;
	}
	
	private static String doSelectChangeTable(String sql, SplitParam splitParam) {
		
		// The join flag in SplitParam alone decides the path; the SQL text is not inspected for
		// JOIN.
		if(splitParam.isJoin()) {
			return doSelectChangeTableForJoin(sql, splitParam);
		}
		
		return doSelectChangeTableForNonJoin(sql, splitParam);
		
	}
	
	 private static String doSelectChangeTableForJoin(String sql, SplitParam splitParam) {
		 
		 // Tables are handled in list order, and each pass searches the SQL as already changed by
		 // the earlier ones. Upper-casing the name does not change which text matches, since the
		 // search ignores case.
		 Iterator<TableInfo> iter = splitParam.getTables().iterator();
		 
		 while (iter.hasNext()) {
			 TableInfo tableInfo = iter.next();
			 String tableName = tableInfo.getTableName().toUpperCase();
			 sql = innerChangeTableForJoin(sql, tableName, splitParam.getSuffix());
		 }
		 
		return sql;
	}
	
	 /**
	  * Replaces only the first occurrence of the name as a whole word, matched ignoring case, and
	  * keeps its spelling. A match at position 0 is left unchanged.
	  */
	 private static String innerChangeTableForJoin(String sql, String tableName, String suffix) {

		Matcher matcher = Pattern.compile("(?i)\\b" + Pattern.quote(tableName) + "\\b").matcher(sql);
		int index = matcher.find() ? matcher.start() : -1;
		
		// -1 means no match. afterTable skips the pattern's length, which equals the matched
		// text's length because only case can differ.
		if(index > 0) {
			String beforeTable = sql.substring(0, index);
			String afterTable = sql.substring(index + tableName.length());
			
			String realTableName = (matcher.group().trim() + suffix);
			
			sql = beforeTable + realTableName + afterTable;
		} 
		
		return sql;
	}
	

	private static String doSelectChangeTableForNonJoin(String sql,
			SplitParam splitParam) {
		
		List<String> fromKeyWords = selectKeyWordMap.get(FROM);
		int fromIndex = getKeyWordIndex(sql, fromKeyWords);
		
		List<String> whereKeyWords = selectKeyWordMap.get(WHERE);
		int whereIndex = getKeyWordIndex(sql, whereKeyWords);
		
		String beforeFrom = sql.substring(0, fromIndex + "from".length());
		
		String tableName = "";
		String afterWhere = "";
		// Without WHERE, the first word after FROM is the table name and the rest is kept after it.
		if(whereIndex > 0) {
			afterWhere = sql.substring(whereIndex - 1);
			tableName = sql.substring(fromIndex + "from".length(), whereIndex - 1);
		} else {
			// For "select * from t order by id", fromIndex is 9 and the tail splits into "t" and
			// "order by id", giving "select * from t_001 order by id". Nothing after FROM leaves
			// an empty name, so only the suffix is written.
			String[] tail = sql.substring(fromIndex + "from".length()).trim().split("\\s+", 2);
			tableName = tail[0];
			afterWhere = tail.length > 1 ? " " + tail[1] : "";
		}
		tableName = tableName.trim() + splitParam.getSuffix();
		
		sql = beforeFrom + " " + tableName + afterWhere;
		
		return sql;
	}
	
	/**
	 * Returns the first spelling found at a position greater than 0; a word is only found whole,
	 * not inside a name. A match at position 0 counts as not found, and the next spelling is
	 * tried. The result is -1, or the last search result, when no spelling matches past position 0.
	 */
	private static int getKeyWordIndex(String sql, List<String> keyWords) {
		
		int i = -1;
		
		for (int index = 0; index < keyWords.size(); index++) {
			String keyWord = keyWords.get(index);
			String bound = Character.isLetter(keyWord.charAt(0)) ? "\\b" : "";
			// Word bounds are added only for keywords starting with a letter, so "(" matches
			// anywhere. Pattern.quote keeps the keyword literal, so "(" is not read as a regex
			// group.
			Matcher matcher = Pattern.compile(bound + Pattern.quote(keyWord) + bound).matcher(sql);
			i = matcher.find() ? matcher.start() : -1;
			if (i > 0) {
				return i;
			}
		}
		
		return i;
	}
	
	
	/**
	 * Runs sample statements with suffix "_001" and join off. The select therefore takes the
	 * non-join path, which treats all text between FROM and WHERE, joins included, as the table
	 * name.
	 */
	public static void main(String[] args) {


		SplitParam splitParam = new SplitParam();
		List<TableInfo> tables = new ArrayList<TableInfo>();
		TableInfo t = new TableInfo();
		t.setSchema("MOBILEBE");
		t.setTableName("A");
		
		TableInfo t2 = new TableInfo();
		t2.setSchema("MOBILEBE");
		t2.setTableName("B");
		
		tables.add(t);
		tables.add(t2);
		splitParam.setTables(tables);
		
		splitParam.setSuffix("_001");
		splitParam.setJoin(false);
	
		String insertSql = "insert into \n\t test_1 \n\t(xxx, uuyy) values";
		String newInsertSql = changeTable(insertSql, "insert", splitParam);
		System.out.println("insert clause： " + newInsertSql);
		
		String updateSql = "update test_1 set name = ? ";
		String newUpdateSql = changeTable(updateSql, "update", splitParam);
		System.out.println("update clause： " + newUpdateSql);
		
		String deleteSql = "delete from test_1 where name = ? ";
		String newDeleteSql = changeTable(deleteSql, "delete", splitParam);
		System.out.println("delete clause: " + newDeleteSql);
		
		String selectSql = "select a.name, b.sex from MOBILEBE.A as a left join MOBILEBE.B as b on a.id = b.id where a.name =? ";
		String newSelectSql = changeTable(selectSql, "get", splitParam);
		System.out.println("select clause: " + newSelectSql);
	}

	

}

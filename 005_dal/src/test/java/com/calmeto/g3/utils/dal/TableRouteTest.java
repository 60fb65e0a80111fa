/*
 * Tests route rules and the parts they rest on: date-range and mod expressions are built or
 * parsed, then evaluated against lists of named parameters made by params(). registerFunctions
 * must run first, because the expression texts call hash, to_date and lastString by name. Other
 * tests cover the background TableRuleThread adding rules, SqlStrify renaming tables by statement
 * type and by join list, the parsed-statement cache, and the data-source XML parser. matchingMods
 * turns one function into a set of "mod = k" expressions to find which remainders a value falls
 * into.
 */
package com.calmeto.g3.utils.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.config.xml.DefaultDataSourceXMLParser;
import com.calmeto.g3.utils.dal.datasource.DataSourceRepository;
import com.calmeto.g3.utils.dal.executor.SplitParam;
import com.calmeto.g3.utils.dal.tableroute.DefaultStatementMapper;
import com.calmeto.g3.utils.dal.tableroute.ExpressionBuilder;
import com.calmeto.g3.utils.dal.tableroute.Parameter;
import com.calmeto.g3.utils.dal.tableroute.ParameterRelation;
import com.calmeto.g3.utils.dal.tableroute.Rule;
import com.calmeto.g3.utils.dal.tableroute.RuleStyle;
import com.calmeto.g3.utils.dal.tableroute.TableRule;
import com.calmeto.g3.utils.dal.tableroute.TableRuleThread;
import com.calmeto.g3.utils.dal.tableroute.TableSplitInfo;
import com.calmeto.g3.utils.dal.tableroute.function.DefaultFunctionChain;
import com.calmeto.g3.utils.dal.tableroute.function.FunctionRegistry;
import com.calmeto.g3.utils.dal.tableroute.function.Hash;
import com.calmeto.g3.utils.dal.tableroute.function.LastString;
import com.calmeto.g3.utils.dal.tableroute.function.To_Date;
import com.calmeto.g3.utils.dal.tableroute.parser.ExpressionParsers;
import com.calmeto.g3.utils.dal.tableroute.sql.ParsedStatementCache;
import com.calmeto.g3.utils.dal.tableroute.sql.SelectStatementParser;
import com.calmeto.g3.utils.dal.tableroute.sql.SqlParserResult;
import com.calmeto.g3.utils.dal.tableroute.sql.SqlStrify;
import com.calmeto.g3.utils.dal.tableroute.sql.TableInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Route rules, their functions and parsers, the rule keeper thread, and SqlStrify's renaming of split tables.
 */
public class TableRouteTest {

	@BeforeClass
	public static void registerFunctions() {
		// The registry is static, so these names stay registered for every test in the class.
		// BeforeClass runs this once, before any of them.
		FunctionRegistry.registeFunctionClass("expressionFunctions", "hash", Hash.class.getName());
		FunctionRegistry.registeFunctionClass("expressionFunctions", "to_date", To_Date.class.getName());
		FunctionRegistry.registeFunctionClass("expressionFunctions", "lastString", LastString.class.getName());
	}

	@Test
	public void monthRuleWithTwoParametersCoversBothToTheSecond() {
		Rule rule = new Rule();
		rule.setStyle(RuleStyle.Simple);
		rule.setRawParameters("STIME,ETIME");
		rule.setParameters("STIME,ETIME");
		rule.setPRelation(ParameterRelation.AND);
		// The range starts mid-morning on 1 March and ends at the last second of 31 March. With
		// AND, both STIME and ETIME must lie inside it.
		rule.setExpression(ExpressionBuilder.buildDateRangeExpression(rule, date(2020, 3, 1, 10, 20, 30), date(2020, 3, 31, 23, 59, 59)));
		Date inside = date(2020, 3, 1, 10, 25, 0);
		// 10:25:00 is after the 10:20:30 start, so both dates are inside. On the next line, an
		// ETIME of 2 April is past the end, and AND makes the whole criterion false.
		assertTrue(rule.getExpression().getCriterion().evaluate(params("STIME", inside, "ETIME", inside)));
		assertFalse(rule.getExpression().getCriterion().evaluate(params("STIME", inside, "ETIME", date(2020, 4, 2, 0, 0, 0))));
	}

	@Test
	public void keeperGoesOnPastATableThatFails() throws Exception {
		Map<String, TableRule> tables = new LinkedHashMap<String, TableRule>();
		// The "_X" table is the one meant to fail. LinkedHashMap keeps it ahead of GOOD, so the
		// keeper reaches it first.
		tables.put("S.BAD", monthTable("BAD", "_X"));
		TableRule good = monthTable("GOOD", "_001");
		tables.put("S.GOOD", good);
		TableRuleThread keeper = new TableRuleThread("keeper", 20, tables, 1);
		keeper.start();
		try {
			// Polls every 20 ms for at most 100 rounds, about two seconds, until the keeper has
			// appended a second rule to GOOD.
			for (int i = 0; i < 100 && good.getRules().size() < 2; i++) {
				Thread.sleep(20);
			}
		} finally {
			// The finally block stops and joins the keeper even when the wait is interrupted, so
			// the thread does not outlive the test.
			keeper.setInterrupted(true);
			keeper.join();
		}
		// A second rule with suffix "_002", following "_001", shows that the keeper went on to
		// GOOD after BAD.
		assertEquals("_002", good.getRules().get(1).getSuffix());
	}

	@Test
	public void hashRulesRouteEachValueToExactlyOneTable() {
		// Covers a plain word, a value with a space and the empty string. Each must satisfy
		// exactly one k in 0..1, both as the bare column and through hash.
		for (Object value : new Object[] { "shanghai", "12 3", "" }) {
			assertEquals(1, matchingMods("UID", 2, params("UID", value)).size());
			assertEquals(1, matchingMods("hash(UID)", 2, params("UID", value)).size());
		}
		// the later argument belongs to hash: 2500 mod 1000 = 500, and 500 mod 7 = 3
		assertEquals(Arrays.asList(3), matchingMods("hash(lastString(ACC, 4), UID)", 7, params("ACC", "00001000", "UID", 2500)));
		// "12" is shorter than 4 characters, so lastString keeps all of it, and 12 mod 10 = 2.
		assertEquals(Arrays.asList(2), matchingMods("lastString(UID, 4)", 10, params("UID", "12")));
	}

	@Test
	public void plainRulesAndEmptyChainsHoldNoHashFunctions() {
		// A plain comparison with no function still parses, and it holds for an equal string
		// parameter.
		assertTrue(ExpressionParsers.newDefaultExpressionParserChain().parseExpression("pay_mode = 'A'").getCriterion()
				.evaluate(params("pay_mode", "A")));
		assertFalse(new DefaultFunctionChain().containsFunctions());
	}

	@Test
	public void sqlStrifyRenamesOnlyTheTable() {
		SplitParam split = new SplitParam();
		split.setSuffix("_0");
		// The suffix goes right after the table name. Schema, columns, a column list with no space
		// before it, and the following clauses stay as they were, with upper- and lower-case
		// keywords alike.
		assertEquals("select ID from PUBLIC.ORDERS_0 order by ID", SqlStrify.changeTable("select ID from PUBLIC.ORDERS order by ID", "get", split));
		assertEquals("insert into PUBLIC.ORDERS_0(ID, UID) values (?, ?)", SqlStrify.changeTable("insert into PUBLIC.ORDERS(ID, UID) values (?, ?)", "insert", split));
		assertEquals("UPDATE PUBLIC.ASSETS_0 SET AMT = ? WHERE ID = ?", SqlStrify.changeTable("UPDATE PUBLIC.ASSETS SET AMT = ? WHERE ID = ?", "update", split));
		assertEquals("delete from PUBLIC.ORDERS_0", SqlStrify.changeTable("delete from PUBLIC.ORDERS", "delete", split));
	}

	@Test
	public void joinSelectsRenameEachTableWhereverItsNameStands() {
		SplitParam split = new SplitParam();
		split.setSuffix("_0");
		// With join set, SqlStrify renames every table in the split's list, not only the first one
		// after from.
		split.setJoin(true);
		split.setTables(Arrays.asList(table("ORDERS"), table("ITEMS")));
		// The SQL names its tables in lower case while TableInfo holds them in upper case.
		// Matching therefore ignores case, and the SQL keeps its own case.
		assertEquals("select o.ID from public.orders_0 o join public.items_0 i on o.ID = i.OID where o.UID = ?",
				SqlStrify.changeTable("select o.ID from public.orders o join public.items i on o.ID = i.OID where o.UID = ?", "get", split));
		// ORDERS also occurs inside the column name ORDERS_ID, which must stay as it is; only the
		// standalone table names change.
		assertEquals("select i.ORDERS_ID from PUBLIC.ITEMS_0 i join PUBLIC.ORDERS_0 o on i.ORDERS_ID = o.ID",
				SqlStrify.changeTable("select i.ORDERS_ID from PUBLIC.ITEMS i join PUBLIC.ORDERS o on i.ORDERS_ID = o.ID", "get", split));
	}

	@Test
	public void statementsParseByTheirOwnText() throws Exception {
		// "Aa" and "BB" have the same hash code, so these two texts do too
		ParsedStatementCache.getParsedStatment("select Aa from PUBLIC.ORDERS", new SelectStatementParser());
		assertEquals("SELECT BB FROM PUBLIC.ORDERS", ParsedStatementCache.getParsedStatment("select BB from PUBLIC.ORDERS", new SelectStatementParser()).toString());

		DefaultStatementMapper ms = new DefaultStatementMapper("orders.byUidOfKind");
		// The KIND comparison has no placeholder; only the ? after UID is mapped, as placeholder
		// 1.
		ms.setRawStatement("select ID from PUBLIC.ORDERS where KIND = raw() and UID = ?");
		ms.addParameterPlaceholderMapper(1, () -> "UID");
		SqlParserResult result = new SelectStatementParser().parseSql(ms, Collections.singletonMap("UID", 7));
		// The 7 is read from the parameter Map through UID, the property of placeholder 1.
		assertEquals(7, result.getColumnValue("UID"));
	}

	@Test
	public void dataSourceEntriesIgnoreUnknownTags() throws Exception {
		// The note element is not a known setting. Parsing must skip it and still apply url.
		String xml = "<dataSources><dataSource name=\"dsNoted\" class=\"org.apache.commons.dbcp.BasicDataSource\">"
				+ "<note>test pool</note><url value=\"jdbc:h2:mem:noted\"/></dataSource></dataSources>";
		DALConfiguration config = new DALConfiguration();
		config.setDataSourceFile("noted.xml");
		new DefaultDataSourceXMLParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), config);
		// The parsed pool is looked up by its name in the static repository.
		assertEquals("jdbc:h2:mem:noted", ((BasicDataSource) DataSourceRepository.getDataSource("dsNoted")).getUrl());
	}

	/** The k in 0..mod-1 for which "function mod mod = k" holds. */
	private static List<Integer> matchingMods(String function, int mod, List<Parameter> params) {
		List<Integer> matching = new ArrayList<Integer>();
		// For each k it builds text such as "hash(UID) mod 2 = 1", parses it afresh and keeps k
		// when the criterion holds.
		for (int k = 0; k < mod; k++) {
			if (ExpressionParsers.newDefaultExpressionParserChain().parseExpression(function + " mod " + mod + " = " + k)
					.getCriterion().evaluate(params)) {
				matching.add(k);
			}
		}
		return matching;
	}

	/** One rule on CTIME from yesterday to tomorrow. */
	private static TableRule monthTable(String name, String suffix) {
		Rule rule = new Rule();
		rule.setStyle(RuleStyle.Simple);
		rule.setName(name.toLowerCase() + "_0");
		rule.setRawParameters("CTIME");
		rule.setParameters("CTIME");
		long now = System.currentTimeMillis();
		// One day in milliseconds on either side of the current time, so a CTIME of now falls
		// inside the rule.
		rule.setExpression(ExpressionBuilder.buildDateRangeExpression(rule, new Date(now - 86400000L), new Date(now + 86400000L)));
		TableSplitInfo split = new TableSplitInfo();
		split.setSuffix(suffix);
		split.setDsName("ds0");
		rule.setSplitInfo(split);
		TableRule table = new TableRule(name, "S");
		table.addRule(rule);
		return table;
	}

	private static TableInfo table(String name) {
		TableInfo table = new TableInfo();
		table.setSchema("PUBLIC");
		table.setTableName(name);
		return table;
	}

	private static List<Parameter> params(Object... namesAndValues) {
		List<Parameter> params = new ArrayList<Parameter>();
		// Takes name, value pairs. An odd number of arguments throws on the unmatched last name.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.add(new Parameter((String) namesAndValues[i], namesAndValues[i + 1]));
		}
		return params;
	}

	private static Date date(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		// clear() drops the milliseconds that getInstance carries, so equal arguments give equal
		// Dates. Months are 1-based here and shifted to Calendar's 0-based months.
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return c.getTime();
	}
}

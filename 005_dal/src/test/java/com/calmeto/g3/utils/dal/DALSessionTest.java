/*
 * Integration test of the DAL session built by DALSessionFactoryBuilder from dal.xml over two
 * in-memory H2 databases. buildFactory creates the physical split tables, registers each named
 * statement with JdbcUnitOfWorkFactory and builds one factory for all tests. Each test starts with
 * emptied tables and a fresh session that is closed afterwards. Rows are set up either directly
 * over JDBC or through the session, and are read back either through the session or straight from
 * a physical table. Routing is thus checked from both sides. Tests that change shared rule or
 * threshold settings restore them in finally.
 */
package com.calmeto.g3.utils.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.datasource.DataSourceRepository;
import com.calmeto.g3.utils.dal.exception.StatementExecuteException;
import com.calmeto.g3.utils.dal.executor.RouteResultHandler;
import com.calmeto.g3.utils.dal.interceptor.DALInterceptor;
import com.calmeto.g3.utils.dal.interceptor.Invocation;
import com.calmeto.g3.utils.dal.page.Counter;
import com.calmeto.g3.utils.dal.page.Page;
import com.calmeto.g3.utils.dal.support.TypeUtil;
import com.calmeto.g3.utils.dal.tableroute.Parameter;
import com.calmeto.g3.utils.dal.tableroute.Rule;
import com.calmeto.g3.utils.dal.tableroute.TableRule;
import com.calmeto.g3.utils.dal.tableroute.TableRuleKeeper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Through DALSessionFactoryBuilder and its session: two in-memory H2 databases (ds0, ds1),
 * ORDERS split by hash(UID) mod 2, EVENTS split by month, ACCOUNTS split by a string literal.
 */
public class DALSessionTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection closes, so
	 * tables created in buildFactory survive between exec calls.
	 */
	private static final String DB0 = "jdbc:h2:mem:dal0;DB_CLOSE_DELAY=-1";
	private static final String DB1 = "jdbc:h2:mem:dal1;DB_CLOSE_DELAY=-1";
	/**
	 * Every physical table per database; openSession empties each one before every test.
	 */
	private static final String[] TABLES0 = { "ORDERS_0", "EVENTS_001", "EVENTS_002", "EVENTS_003", "ACCOUNTS_BJ" };
	private static final String[] TABLES1 = { "ORDERS_1", "ACCOUNTS_SH" };

	/**
	 * Built once for the class, shared by all tests and destroyed in destroyFactory.
	 */
	private static DALSessionFactory factory;
	private DALSession session;

	/** Wraps every route handler it is given and records the handler's class. */
	public static class RecordingInterceptor implements DALInterceptor {
		/**
		 * Static, so the records are reachable from the test whichever instance does the wrapping;
		 * the test clears it before use.
		 */
		static final List<String> HANDLED = new CopyOnWriteArrayList<String>();

		public Object intercept(Invocation invocation) {
			// Hands back the invocation unchanged; all recording happens in wrap.
			return invocation;
		}

		public Object wrap(final Object target) {
			// The proxy exposes only RouteResultHandler and adds the wrapped target's simple class
			// name on each call. It unwraps InvocationTargetException so the handler's own
			// exception reaches the caller.
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { RouteResultHandler.class },
					(proxy, method, args) -> {
						HANDLED.add(target.getClass().getSimpleName());
						try {
							return method.invoke(target, args);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
					});
		}
	}

	@BeforeClass
	public static void buildFactory() throws Exception {
		// the build month in tableRules.xml is UTC
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		for (String t : new String[] { "ORDERS_0", "ORDERS_1" }) {
			// The table ending in 0 goes to DB0 and the other to DB1.
			exec(t.endsWith("0") ? DB0 : DB1, "create table " + t + " (ID int primary key, UID int, KIND int, AMT int)");
		}
		for (String t : new String[] { "EVENTS_001", "EVENTS_002", "EVENTS_003" }) {
			// All monthly EVENTS tables live in DB0.
			exec(DB0, "create table " + t + " (ID int primary key, CTIME timestamp)");
		}
		exec(DB0, "create table ACCOUNTS_BJ (ID int primary key, REGION varchar(8))");
		exec(DB1, "create table ACCOUNTS_SH (ID int primary key, REGION varchar(8))");

		// Each statement lists its placeholder properties in the order of the question marks. The
		// SQL names the logical tables ORDERS, EVENTS and ACCOUNTS, and the tests expect the data
		// in the suffixed physical tables.
		JdbcUnitOfWorkFactory.statement("orders.insert", "insert into PUBLIC.ORDERS (ID, UID, KIND, AMT) values (?, ?, ?, ?)", "ID", "UID", "KIND", "AMT");
		JdbcUnitOfWorkFactory.statement("orders.update", "update PUBLIC.ORDERS set AMT = ? where UID = ? and ID = ?", "AMT", "UID", "ID");
		JdbcUnitOfWorkFactory.statement("orders.delete", "delete from PUBLIC.ORDERS where UID = ? and ID = ?", "UID", "ID");
		JdbcUnitOfWorkFactory.statement("orders.byId", "select ID, UID, AMT from PUBLIC.ORDERS where ID = ?", "ID");
		JdbcUnitOfWorkFactory.statement("orders.byUid", "select ID, UID from PUBLIC.ORDERS where UID = ?", "UID");
		// Aggregates with grouping and ordering, used to check that per-table results are merged
		// again.
		JdbcUnitOfWorkFactory.statement("orders.sumByKind", "select KIND, sum(AMT) as TOTAL from PUBLIC.ORDERS where AMT > 0 group by KIND order by KIND");
		JdbcUnitOfWorkFactory.statement("orders.sumByK", "select KIND as K, sum(AMT) as TOTAL from PUBLIC.ORDERS where AMT > 0 group by KIND order by K");
		JdbcUnitOfWorkFactory.statement("orders.sum", "select sum(AMT) as TOTAL from PUBLIC.ORDERS where AMT > 0");
		JdbcUnitOfWorkFactory.statement("orders.count", "select count(*) as CNT from PUBLIC.ORDERS where AMT > 0");
		JdbcUnitOfWorkFactory.statement("orders.page", "select ID, UID from PUBLIC.ORDERS where AMT > 0");
		JdbcUnitOfWorkFactory.statement("orders.pageByAmt", "select ID, UID from PUBLIC.ORDERS where AMT > 0 order by AMT, UID");
		JdbcUnitOfWorkFactory.statement("orders.byKindAmt", "select ID, KIND, AMT from PUBLIC.ORDERS where AMT > 0 order by KIND, AMT");
		JdbcUnitOfWorkFactory.statement("orders.badColumn", "select ID, NOPE from PUBLIC.ORDERS where AMT > 0");
		// Names a physical table directly, for the per-session data source test.
		JdbcUnitOfWorkFactory.statement("orders1.all", "select ID from PUBLIC.ORDERS_1");
		// Placeholders follow an IN list; used by the two placeholdersAfterAnInList tests.
		JdbcUnitOfWorkFactory.statement("orders.kindsOfUser", "select ID from PUBLIC.ORDERS where KIND in (?, ?) and UID = ?", "K1", "K2", "UID");
		JdbcUnitOfWorkFactory.statement("orders.updateKinds", "update PUBLIC.ORDERS set AMT = ? where KIND in (?, ?) and UID = ?", "AMT", "K1", "K2", "UID");
		JdbcUnitOfWorkFactory.statement("events.insert", "insert into PUBLIC.EVENTS (ID, CTIME) values (?, ?)", "ID", "CTIME");
		JdbcUnitOfWorkFactory.statement("events.all", "select ID, CTIME from PUBLIC.EVENTS where ID > 0 order by ID");
		JdbcUnitOfWorkFactory.statement("accounts.insert", "insert into PUBLIC.ACCOUNTS (ID, REGION) values (?, ?)", "ID", "REGION");

		JdbcDataSource defaultDs = new JdbcDataSource();
		defaultDs.setURL(DB0);
		// defaultDs points at DB0 and is handed to the builder together with dal.xml and the JDBC
		// transaction factory.
		factory = new DALSessionFactoryBuilder().build(DALSessionTest.class.getResourceAsStream("/dal.xml"), defaultDs,
				new JdbcUnitOfWorkFactory.JdbcTransactionFactory());
	}

	@AfterClass
	public static void destroyFactory() {
		// The rule keeper is stopped before the factory is destroyed.
		TableRuleKeeper.getInstance(0).stop();
		factory.destroy();
	}

	@Before
	public void openSession() throws Exception {
		// Emptied over plain JDBC, so each test starts from zero rows whatever earlier tests
		// committed.
		for (String t : TABLES0) {
			exec(DB0, "delete from " + t);
		}
		for (String t : TABLES1) {
			exec(DB1, "delete from " + t);
		}
		session = factory.createSession(factory.getDALConfiguration().getDataSource());
	}

	@After
	public void closeSession() {
		session.close(true);
	}

	@Test
	public void buildsFromDalXml() {
		DALConfiguration config = factory.getDALConfiguration();
		assertTrue(config.getUnitOfWorkFactory() instanceof JdbcUnitOfWorkFactory);
		// The thread count of 4 comes from dal.xml.
		assertEquals(Integer.valueOf(4), config.getThreadCount());
		// The lookup uses lower-case orders yet finds the ORDERS rule with suffixes _0 and _1.
		assertEquals(Arrays.asList("_0", "_1"), suffixes(config.getTableRule("PUBLIC", "orders")));
		assertTrue(config.getTableRule("PUBLIC", "EVENTS").getRules().get(0).getExpression().isDateType());
		// each data-source entry has its own pool
		BasicDataSource ds0 = (BasicDataSource) DataSourceRepository.getDataSource("ds0");
		BasicDataSource ds1 = (BasicDataSource) DataSourceRepository.getDataSource("ds1");
		// Two distinct pool objects, each pointing at its own database URL.
		assertNotSame(ds0, ds1);
		assertEquals(DB0, ds0.getUrl());
		assertEquals(DB1, ds1.getUrl());
	}

	@Test
	public void writesLandInTheRuledTable() throws Exception {
		// UID 4 is expected to land in ORDERS_0 in DB0 and UID 7 in ORDERS_1 in DB1.
		session.insert("orders.insert", map("ID", 1, "UID", 4, "KIND", 1, "AMT", 10));
		session.insert("orders.insert", map("ID", 2, "UID", 7, "KIND", 1, "AMT", 20));
		session.commit();
		assertEquals(Arrays.asList(1), column(DB0, "select ID from ORDERS_0"));
		assertEquals(Arrays.asList(2), column(DB1, "select ID from ORDERS_1"));

		// Both statements carry UID, so each is routed to one table: the update to ORDERS_1 and
		// the delete to ORDERS_0.
		session.update("orders.update", map("AMT", 25, "UID", 7, "ID", 2));
		session.delete("orders.delete", map("UID", 4, "ID", 1));
		session.commit();
		assertEquals(Arrays.asList(25), column(DB1, "select AMT from ORDERS_1"));
		assertEquals(Collections.emptyList(), column(DB0, "select ID from ORDERS_0"));

		try {
			// January 2001 lies outside the monthly EVENTS rules, so the insert must fail with
			// StatementExecuteException instead of landing anywhere.
			session.insert("events.insert", map("ID", 9, "CTIME", date(2001, 1, 15)));
			fail("a date no monthly rule covers must not be written");
		} catch (StatementExecuteException expected) {
		}
	}

	@Test
	public void queriesAcrossSplitTablesReaggregateAndSort() throws Exception {
		// Fixture split across both databases. KIND 1 has AMT 10 + 7 = 17 and KIND 2 has 5 + 1 =
		// 6, so correct totals need the per-table sums combined. Ordering by KIND and then AMT
		// gives IDs 3, 1, 4, 2.
		exec(DB0, "insert into ORDERS_0 values (1, 2, 1, 10), (2, 4, 2, 5)");
		exec(DB1, "insert into ORDERS_1 values (3, 3, 1, 7), (4, 5, 2, 1)");

		List rows = session.queryList("orders.sumByKind", map());
		assertEquals(2, rows.size());
		// Merged totals come back as doubles, 17.0 rather than 17.
		assertEquals(map("KIND", 1, "TOTAL", 17.0), rows.get(0));
		assertEquals(map("KIND", 2, "TOTAL", 6.0), rows.get(1));

		// The filter has no UID, yet the row stored in ORDERS_1 is found.
		Map one = (Map) session.queryOne("orders.byId", map("ID", 3));
		assertEquals(3, one.get("UID"));
		// KIND first, AMT within a KIND
		assertEquals(Arrays.asList(3, 1, 4, 2), ids(session.queryList("orders.byKindAmt", map())));
	}

	@Test
	public void groupByKeysWithAnAliasKeepTheirValues() throws Exception {
		exec(DB0, "insert into ORDERS_0 values (1, 2, 1, 10), (2, 4, 2, 5)");
		exec(DB1, "insert into ORDERS_1 values (3, 3, 1, 7), (4, 5, 2, 1)");
		List rows = session.queryList("orders.sumByK", map());
		// The alias K, not KIND, is the key in the merged rows, and ORDER BY K sorts by it.
		assertEquals(Arrays.asList(map("K", 1, "TOTAL", 17.0), map("K", 2, "TOTAL", 6.0)), rows);
	}

	@Test
	public void pivotQueryReadsFromTheCurrentMonth() throws Exception {
		// The test expects EVENTS_001 to be the current month's table and EVENTS_002 the next
		// month's, so this row is seeded directly into the current month.
		exec(DB0, "insert into EVENTS_001 values (1, CURRENT_TIMESTAMP)");
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		// Day 15 puts the instant mid-month, away from either month boundary.
		next.set(Calendar.DAY_OF_MONTH, 15);
		session.insert("events.insert", map("ID", 2, "CTIME", next.getTime()));
		session.commit();
		assertEquals(Arrays.asList(2), column(DB0, "select ID from EVENTS_002"));

		assertEquals(Arrays.asList(1, 2), ids(session.queryList("events.all", map())));
		// The left pivot is expected to return only the current-month row, and the right pivot
		// both rows.
		assertEquals(Arrays.asList(1), ids(session.queryList("events.all", SelectMode.PIVOT_LEFT_NOSTOP, map())));
		assertEquals(Arrays.asList(1, 2), ids(session.queryList("events.all", SelectMode.PIVOT_RIGHT_NOSTOP, map())));
	}

	@Test
	public void aSumOverSplitTablesSkipsAnEmptyOne() throws Exception {
		exec(DB1, "insert into ORDERS_1 values (3, 3, 1, 7), (4, 5, 2, 1)");
		// ORDERS_0 is empty, so its SUM is NULL; the merged result must still be 7 + 1 = 8.0.
		assertEquals(Arrays.asList(map("TOTAL", 8.0)), session.queryList("orders.sum", map()));
	}

	@Test
	public void queryCounterSumsTheTables() throws Exception {
		exec(DB0, "insert into ORDERS_0 values (1, 2, 1, 10), (2, 4, 2, 5)");
		exec(DB1, "insert into ORDERS_1 values (3, 3, 1, 7)");

		// Three rows match AMT > 0 in total, and two of them are in ORDERS_0, which getTableCount
		// reports per physical table.
		Counter counter = session.queryCounter("orders.count", map());
		assertEquals(Integer.valueOf(3), counter.getTotalCount());
		assertEquals(Integer.valueOf(2), counter.getTableCount("PUBLIC", "ORDERS_0"));
	}

	@Test
	public void queryPageRunsOverSeveralTables() throws Exception {
		exec(DB0, "insert into ORDERS_0 values (1, 2, 1, 10), (2, 4, 2, 5), (3, 6, 1, 1)");
		exec(DB1, "insert into ORDERS_1 values (4, 3, 1, 7), (5, 5, 2, 1)");

		// two rows a page: the second page takes the last row of ORDERS_0 and the first of ORDERS_1
		assertEquals(Arrays.asList(1, 2), ids(session.queryPage("orders.page", page(1)).getDatas()));
		// The page crosses from ORDERS_0 into ORDERS_1, so paging must carry the offset across
		// tables.
		assertEquals(Arrays.asList(3, 4), ids(session.queryPage("orders.page", page(2)).getDatas()));
	}

	@Test
	public void pagesAtOrPastTheEndAreEmptyAndEveryOrderColumnMustBeASplitKey() throws Exception {
		exec(DB0, "insert into ORDERS_0 values (1, 2, 1, 10), (2, 4, 2, 5)");
		exec(DB1, "insert into ORDERS_1 values (3, 3, 1, 7), (4, 5, 2, 1)");
		// Four rows make two pages of two, so pages 3 and 4 lie past the end and must return empty
		// lists.
		assertEquals(Collections.emptyList(), session.queryPage("orders.page", page(3)).getDatas());
		assertEquals(Collections.emptyList(), session.queryPage("orders.page", page(4)).getDatas());
		// Page 2 of size 10 ends at offset 2 × 10 = 20.
		assertEquals(Integer.valueOf(20), new Page(2, 10, null).getEndOffset());

		List<Rule> rules = factory.getDALConfiguration().getTableRule("PUBLIC", "ORDERS").getRules();
		// Makes UID and KIND the split keys, leaving AMT out; finally restores UID because these
		// rule objects are shared with every other test.
		for (Rule r : rules) {
			r.setParameters("UID,KIND");
		}
		try {
			// The ORDER BY names AMT, which is not a split key, so the paged query must be
			// rejected.
			session.queryPage("orders.pageByAmt", page(1));
			fail("AMT is no split key");
		} catch (StatementExecuteException expected) {
		} finally {
			for (Rule r : rules) {
				r.setParameters("UID");
			}
		}
	}

	@Test
	public void aFailingPoolTaskReleasesItsConnection() throws Exception {
		BasicDataSource ds0 = (BasicDataSource) DataSourceRepository.getDataSource("ds0");
		DALConfiguration config = factory.getDALConfiguration();
		Integer threshold = config.getConcurrentThreshold();
		// The shared threshold is lowered to 1 for this query and restored in finally, so later
		// tests see the configured value.
		config.setConcurrentThreshold(1);
		try {
			session.queryList("orders.badColumn", map());
			fail("NOPE is no column");
		} catch (StatementExecuteException expected) {
		} finally {
			config.setConcurrentThreshold(threshold);
		}
		// Polls up to 100 × 50 ms = 5 s for ds0's active connection count to reach zero, because
		// the release may lag behind the exception.
		for (int i = 0; i < 100 && ds0.getNumActive() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, ds0.getNumActive());
	}

	@Test
	public void poolTasksEachRunTheirOwnTableAndKeepItsCount() throws Exception {
		exec(DB0, "insert into ORDERS_0 values (1, 2, 1, 10)");
		exec(DB1, "insert into ORDERS_1 values (3, 3, 1, 7)");
		DALConfiguration config = factory.getDALConfiguration();
		Integer threshold = config.getConcurrentThreshold();
		config.setConcurrentThreshold(1);
		try {
			// 300 runs with threshold 1. Every run must return IDs 1 then 3 and a total count of
			// 2.
			for (int i = 0; i < 300; i++) {
				assertEquals(Arrays.asList(1, 3), ids(session.queryList("orders.page", map())));
				assertEquals(Integer.valueOf(2), session.queryCounter("orders.count", map()).getTotalCount());
			}
		} finally {
			config.setConcurrentThreshold(threshold);
		}
	}

	@Test
	public void eachSessionKeepsItsOwnDataSource() throws Exception {
		exec(DB1, "insert into ORDERS_1 values (3, 3, 1, 7)");
		DataSource shared = factory.getDALConfiguration().getDataSource();
		JdbcDataSource db1 = new JdbcDataSource();
		db1.setURL(DB1);
		// sa matches the user that exec and column use for these databases.
		db1.setUser("sa");
		DALSession own = factory.createSession(db1);
		factory.createSession(shared);
		// own must still read ORDERS_1 from DB1 even though another session on the shared source
		// was created after it.
		assertEquals(Arrays.asList(3), ids(own.queryList("orders1.all", map())));
	}

	@Test
	public void typeConversionsKeepTheValue() {
		java.sql.Date day = java.sql.Date.valueOf("2024-05-01");
		// A java.sql.Date asked for as java.util.Date comes back equal, and as Timestamp it keeps
		// the same millisecond value.
		assertEquals(day, TypeUtil.getObject(Date.class, day));
		assertEquals(new Timestamp(day.getTime()), TypeUtil.getObject(Timestamp.class, day));
		assertEquals(new BigDecimal("12.34"), TypeUtil.getObject(BigDecimal.class, "12.34"));
	}

	@Test
	public void commitAndRollbackCoverEveryUnitOfWork() throws Exception {
		session.insert("orders.insert", map("ID", 1, "UID", 2, "KIND", 1, "AMT", 1));
		session.insert("orders.insert", map("ID", 2, "UID", 3, "KIND", 1, "AMT", 1));
		// UID 2 goes to ORDERS_0 and UID 3 to ORDERS_1, so rollback must undo the work on both
		// databases.
		session.rollback();
		assertEquals(Collections.emptyList(), column(DB0, "select ID from ORDERS_0"));
		assertEquals(Collections.emptyList(), column(DB1, "select ID from ORDERS_1"));

		session.insert("orders.insert", map("ID", 1, "UID", 2, "KIND", 1, "AMT", 1));
		session.insert("orders.insert", map("ID", 2, "UID", 3, "KIND", 1, "AMT", 1));
		session.commit();
		assertEquals(Arrays.asList(1), column(DB0, "select ID from ORDERS_0"));
		assertEquals(Arrays.asList(2), column(DB1, "select ID from ORDERS_1"));
	}

	@Test
	public void keeperAddsTheNextMonthRule() throws Exception {
		TableRule events = factory.getDALConfiguration().getTableRule("PUBLIC", "EVENTS");
		// The keeper may add the third rule after the factory is built, so the test waits up to
		// 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && events.getRules().size() < 3; i++) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList("_001", "_002", "_003"), suffixes(events));
		Rule added = events.getLastRule();
		Calendar inTwoMonths = Calendar.getInstance();
		inTwoMonths.add(Calendar.MONTH, 2);
		inTwoMonths.set(Calendar.DAY_OF_MONTH, 15);
		// A mid-month date two months ahead must satisfy the newest rule's criterion, and that
		// rule must point to ds0.
		List<Parameter> params = Collections.singletonList(new Parameter("CTIME", inTwoMonths.getTime()));
		assertTrue(added.getExpression().getCriterion().evaluate(params));
		assertEquals("ds0", added.getDsName());
	}

	@Test
	public void interceptorWrapsTheRouteHandler() {
		RecordingInterceptor.HANDLED.clear();
		// The query with UID 7 is expected to go through NoOrSingleTableRuleHandler. The keyless
		// orders.page reaches both tables through MultiTableRuleHandler, and the two entries must
		// be recorded in that order.
		assertEquals(Collections.emptyList(), session.queryList("orders.byUid", map("UID", 7)));
		session.queryList("orders.page", map());
		assertEquals(Arrays.asList("NoOrSingleTableRuleHandler", "MultiTableRuleHandler"), RecordingInterceptor.HANDLED);
	}

	@Test
	public void stringLiteralRulesRoute() throws Exception {
		// The string literal SH routes the row to ACCOUNTS_SH in DB1.
		session.insert("accounts.insert", map("ID", 1, "REGION", "SH"));
		session.commit();
		assertEquals(Arrays.asList(1), column(DB1, "select ID from ACCOUNTS_SH"));
	}

	@Test
	public void placeholdersAfterAnInListKeepTheirOwnProperty() throws Exception {
		exec(DB0, "insert into ORDERS_0 values (1, 2, 2, 1)");
		exec(DB1, "insert into ORDERS_1 values (3, 3, 1, 1)");
		// K1 and K2 fill the IN list, so UID 3 must still bind to the third placeholder. It
		// selects ORDERS_1 and gives only ID 3, even though both rows have a listed KIND.
		List rows = session.queryList("orders.kindsOfUser", map("K1", 2, "K2", 1, "UID", 3));
		assertEquals(Arrays.asList(3), ids(rows));
	}

	@Test
	public void updatePlaceholdersAfterAnInListKeepTheirOwnProperty() throws Exception {
		exec(DB1, "insert into ORDERS_1 values (3, 7, 1, 1)");
		// AMT binds first, then the IN list, then UID 7, which routes the update to ORDERS_1.
		session.update("orders.updateKinds", map("AMT", 9, "K1", 2, "K2", 1, "UID", 7));
		session.commit();
		assertEquals(Arrays.asList(9), column(DB1, "select AMT from ORDERS_1"));
	}

	private static Page page(int number) {
		// Pages of two rows with an empty parameter map.
		Page page = new Page(number, 2, null);
		page.setParams(map());
		return page;
	}

	private static List<String> suffixes(TableRule tableRule) {
		List<String> suffixes = new ArrayList<String>();
		for (Rule r : tableRule.getRules()) {
			suffixes.add(r.getSuffix());
		}
		return suffixes;
	}

	private static List<Object> ids(List rows) {
		List<Object> ids = new ArrayList<Object>();
		for (Object row : rows) {
			ids.add(((Map) row).get("ID"));
		}
		return ids;
	}

	private static Date date(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months are zero-based, hence month - 1; clear() zeroes the time fields, so the
		// date is midnight.
		c.set(year, month - 1, day);
		return c.getTime();
	}

	/**
	 * Builds a HashMap from alternating key and value arguments. Keys must be Strings, and an odd
	 * argument count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	private static void exec(String url, String sql) throws Exception {
		// Opens a fresh connection on each call as sa with an empty password, bypassing the DAL.
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	private static List<Object> column(String url, String sql) throws Exception {
		List<Object> values = new ArrayList<Object>();
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				// Only the first column of each row is collected.
				values.add(rs.getObject(1));
			}
		}
		return values;
	}
}

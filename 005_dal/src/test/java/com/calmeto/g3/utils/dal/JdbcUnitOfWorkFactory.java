/*
 * Supplies the DAL with a small plain-JDBC unit of work for tests: statement() registers each id
 * with its SQL and the Map keys whose values fill its ? placeholders in order. setStatementMapper
 * hands that SQL and those keys to the DAL's StatementMapper. getNewStatement copies an entry with
 * the table renamed by SqlStrify and stores it under the id plus the split suffix, so later calls
 * by the new id run against the split table. newUnitOfWork wraps the connection in a transaction
 * from the configured factory; JdbcUnitOfWork then prepares, binds and runs each statement on that
 * connection and returns rows as Maps.
 */
package com.calmeto.g3.utils.dal;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.config.ORMConfig;
import com.calmeto.g3.utils.dal.executor.SplitParam;
import com.calmeto.g3.utils.dal.tableroute.sql.SqlStrify;
import com.calmeto.g3.utils.dal.transaction.DALTransaction;
import com.calmeto.g3.utils.dal.transaction.DALTransactionFactory;
import com.calmeto.g3.utils.dal.unitofwork.StatementMapper;
import com.calmeto.g3.utils.dal.unitofwork.UnitOfWork;
import com.calmeto.g3.utils.dal.unitofwork.UnitOfWorkFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * The caller's side of the DAL, as a small plain-JDBC ORM for the tests: statement id -> SQL with ?
 * placeholders and the property (key of the Map parameter) behind each; split tables are renamed
 * with SqlStrify. Rows come back as Maps keyed by column label.
 */
public class JdbcUnitOfWorkFactory implements UnitOfWorkFactory {
	/**
	 * Static, so it is shared by every factory and thread. Each value holds the SQL at index 0 and
	 * the property names at 1..n, so index i matches JDBC placeholder i.
	 */
	private static final Map<String, String[]> STATEMENTS = new ConcurrentHashMap<String, String[]>();

	/**
	 * Registering an id again replaces the earlier entry. Example: statement("o.ins", "insert ...
	 * values (?, ?)", "ID", "UID") stores [sql, "ID", "UID"].
	 */
	public static void statement(String id, String sql, String... properties) {
		String[] st = new String[properties.length + 1];
		st[0] = sql;
		System.arraycopy(properties, 0, st, 1, properties.length);
		STATEMENTS.put(id, st);
	}

	/**
	 * An unknown id fails here with IllegalArgumentException, before any caller indexes into a
	 * missing array.
	 */
	private static String[] lookup(String id) {
		String[] st = STATEMENTS.get(id);
		if (st == null) {
			throw new IllegalArgumentException("no statement " + id);
		}
		return st;
	}

	@Override
	public void init(ORMConfig config) {
	}

	@Override
	public UnitOfWork newUnitOfWork(DALConfiguration config, DataSource dataSource, Connection conn) {
		// isSpringManagedTransaction is false, so a factory such as JdbcTransactionFactory turns
		// auto-commit off on this connection.
		return new JdbcUnitOfWork(config.getTransactionFactory().newDALTransaction(conn, isSpringManagedTransaction()));
	}

	@Override
	public boolean isSpringManagedTransaction() {
		return false;
	}

	@Override
	public void setStatementMapper(String templateName, Object instance, DataSource ds, StatementMapper statementMapper) {
		String[] st = lookup(templateName);
		statementMapper.setRawStatement(st[0]);
		for (int i = 1; i < st.length; i++) {
			final String property = st[i];
			// The property is copied into a final local so that each lambda returns its own key.
			// Placeholder indexes start at 1, the same as the array layout.
			statementMapper.addParameterPlaceholderMapper(i, () -> property);
		}
	}

	@Override
	public String getNewStatement(String ormConfigFile, String statementId, String statementType, SplitParam splitParam) {
		// statementType is insert, update, delete, get or paging
		String[] st = lookup(statementId).clone();
		st[0] = SqlStrify.changeTable(st[0], statementType, splitParam);
		// Example: id "orders.get" with suffix "_0" is stored as "orders.get_0". A later call with
		// the same suffix overwrites that entry.
		String newId = statementId + splitParam.getSuffix();
		STATEMENTS.put(newId, st);
		return newId;
	}

	@Override
	public void destroy() {
	}

	/** Plain JDBC transaction: auto-commit off until commit or rollback. */
	public static class JdbcTransactionFactory implements DALTransactionFactory {
		@Override
		public DALTransaction newDALTransaction(final Connection connection, boolean managedTransaction) {
			try {
				// Auto-commit follows the managed flag, which is false from this factory, so the
				// work stays open until commit or rollback.
				connection.setAutoCommit(managedTransaction);
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			return new DALTransaction() {
				public Connection getConnection() {
					return connection;
				}

				public void commit() throws SQLException {
					connection.commit();
				}

				public void rollback() throws SQLException {
					connection.rollback();
				}
			};
		}
	}

	static class JdbcUnitOfWork implements UnitOfWork {
		private final DALTransaction tx;

		JdbcUnitOfWork(DALTransaction tx) {
			this.tx = tx;
		}

		public void insert(String templateName, Object model) {
			execute(templateName, model);
		}

		public void updateWithSql(String templateName, Object model) {
			execute(templateName, model);
		}

		public void deleteWithSql(String templateName, Object criteria) {
			execute(templateName, criteria);
		}

		public List queryList(String templateName, Object criteria) {
			return query(templateName, criteria, 0, Integer.MAX_VALUE);
		}

		public Object queryOne(String templateName, Object criteria) {
			// A limit of 1 stops reading after the first row. When there are no rows, the result
			// is null.
			List<Map> rows = query(templateName, criteria, 0, 1);
			return rows.isEmpty() ? null : rows.get(0);
		}

		/** current is the first row to read (offset), pageSize the most rows to read. */
		public List<Map> queryPage(String templateName, Object criteria, Integer current, Integer pageSize) {
			return query(templateName, criteria, current, pageSize);
		}

		public void commit() {
			try {
				tx.commit();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}

		public void rollback() {
			try {
				tx.rollback();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Leaves the connection open: this unit of work never closes it.
		 */
		public void close() {
		}

		private PreparedStatement prepare(String templateName, Object param) throws SQLException {
			String[] st = lookup(templateName);
			PreparedStatement ps = tx.getConnection().prepareStatement(st[0]);
			for (int i = 1; i < st.length; i++) {
				// The parameter must be a Map. A key that is missing binds null.
				Object value = ((Map) param).get(st[i]);
				// Any java.util.Date, subclasses included, is bound as a Timestamp so the time of
				// day is kept. Other values go to setObject unchanged.
				ps.setObject(i, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
			}
			return ps;
		}

		private void execute(String templateName, Object param) {
			try (PreparedStatement ps = prepare(templateName, param)) {
				ps.executeUpdate();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}

		private List<Map> query(String templateName, Object param, int offset, int limit) {
			List<Map> rows = new ArrayList<Map>();
			// Try-with-resources closes the result set and the statement even when reading fails.
			try (PreparedStatement ps = prepare(templateName, param); ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				// The offset is applied by reading and skipping rows here, not in SQL. Example:
				// with offset 2 and limit 3 over 10 rows, rows 0 and 1 are skipped and rows 2 to 4
				// are kept. The loop then stops because rows.size() reaches 3 before next() is
				// called again.
				for (int row = 0; rows.size() < limit && rs.next(); row++) {
					if (row < offset) {
						continue;
					}
					// LinkedHashMap keeps the columns in select order. When two columns share a
					// label, the later value wins.
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						map.put(md.getColumnLabel(c), rs.getObject(c));
					}
					rows.add(map);
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			return rows;
		}
	}
}

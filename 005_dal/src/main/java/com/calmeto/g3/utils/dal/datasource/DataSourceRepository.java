/*
 * Keeps a process-wide map of data sources by name and hands out connection holders bound through
 * ThreadVariableManager. A name that is not yet in the map is resolved through JNDI on first use.
 * It can also be registered ahead of time from a config and locator type, or as a ready
 * DataSource. The first entry for a name wins. getConnection stores the holder under
 * "connection_of_per_ds" keyed by the DataSource, so later calls that find it bound reuse it.
 * closeConnection closes the wrapped connection.
 */
package com.calmeto.g3.utils.dal.datasource;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.support.ThreadVariableManager;
import com.calmeto.g3.utils.dal.tableroute.DataSourceConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * 数据库连接管理
 * 
 * 
 * 
 */
public class DataSourceRepository {

	/**
	 * Reads and writes of this HashMap happen only inside the synchronized static methods, which
	 * share the class lock.
	 */
	private static Map<String, DataSource> dataSources = new HashMap<>();

	/**
	 * Resolves an unknown name through JNDI and caches the result. If the lookup throws, nothing
	 * is put in the map, so the next call tries again.
	 */
	public static synchronized DataSource getDataSource(String dsName) {

		if (!dataSources.containsKey(dsName)) {

			DataSourceConfig config = new DataSourceConfig();
			config.setName(dsName);

			DataSourceLocator locator = DataSourceLocators.newDataSourceLocator(DataSourceLocatorType.JNDI);
			DataSource ds = locator.getDataSource(config);
			dataSources.put(dsName, ds);
		}

		return dataSources.get(dsName);
	}

	/**
	 * If the config's name is already present, this does nothing, and the config and type passed
	 * here are ignored.
	 */
	public static synchronized void registeDataSource(DataSourceConfig config, DataSourceLocatorType type) {

		if (!dataSources.containsKey(config.getName())) {

			DataSourceLocator locator = DataSourceLocators.newDataSourceLocator(type);
			DataSource ds = locator.getDataSource(config);
			dataSources.put(config.getName(), ds);
		}

	}
	
	/**
	 * Does not replace an existing entry; a second DataSource under the same name is dropped.
	 */
	public static synchronized void registeDataSource(String dsName, DataSource ds) {
		if (!dataSources.containsKey(dsName)) {
			dataSources.put(dsName, ds);
		}
	}

	/**
	 * Not synchronized; it relies on the holder already bound for this DataSource. Under
	 * Spring-managed transactions DataSourceUtils supplies the connection, so it can join a Spring
	 * transaction bound to the thread. Otherwise a new connection comes straight from the
	 * DataSource. An SQLException becomes a RuntimeException.
	 */
	public static ConnectionHolder getConnection(DataSource dataSource, DALConfiguration dalConfig) {

		ConnectionHolder connHolder = (ConnectionHolder) ThreadVariableManager
				.getResource("connection_of_per_ds", dataSource);

		if (connHolder == null) {
			try {
				if (dalConfig.getUnitOfWorkFactory().isSpringManagedTransaction()) {
					connHolder = ConnectionHolder.newInstance(DataSourceUtils.getConnection(dataSource));
				} else {
					connHolder = ConnectionHolder.newInstance(dataSource.getConnection());
				}
				ThreadVariableManager.bindResource("connection_of_per_ds", dataSource,
						connHolder);
			} catch (SQLException e) {
				throw new RuntimeException("can not get connection.", e);
			}
		}
		return connHolder;
	}

	/**
	 * A null holder is ignored. Only the connection is closed; the binding made by getConnection
	 * is left as it is.
	 */
	public static void closeConnection(ConnectionHolder connHolder) {

		if (connHolder != null) {

			Connection conn = connHolder.getConnection();
			try {
				conn.close();
			} catch (SQLException e) {
				throw new RuntimeException("close connection failed.");
			}
		}
	}
}

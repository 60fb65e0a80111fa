/*
 * Builds pools through ConfigDataSource and ConfigDataSourceFactoryBean and proves each works by
 * running SELECT 1 over H2. The first test uses the default name, the second sets the name plain,
 * and the third uses the name configured for the factory bean. Every factory is closed or
 * destroyed in finally, so no pool outlives its test.
 */
package com.calmeto.g3.utils.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calmeto.g3.utils.common.datasource.MonitorDataSource;
import com.calmeto.g3.utils.common.datasource.YeepayComboPooledDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * Pools from dbconf/&lt;name&gt;.properties over H2.
 */
public class ConfigDataSourceTest {

	@Test
	public void namedByYeepayConfigAndMonitoredWhenTheFileAsks() throws Exception {
		ConfigDataSource factory = new ConfigDataSource();
		try {
			DataSource dataSource = factory.getObject();
			// With the default name the pool comes back wrapped in a monitoring data source, and a
			// second getObject returns that same instance.
			assertTrue(dataSource instanceof MonitorDataSource);
			assertSame(dataSource, factory.getObject());
			assertEquals(1, selectOne(dataSource));
		} finally {
			factory.close();
		}
	}

	@Test
	public void plainPoolWhenMonitorIsOff() throws Exception {
		ConfigDataSource factory = new ConfigDataSource();
		factory.setName("plain");
		try {
			DataSource dataSource = factory.getObject();
			// The name plain picks a file with monitoring off, so the bare pool is returned.
			assertTrue(dataSource instanceof YeepayComboPooledDataSource);
			assertEquals(1, selectOne(dataSource));
		} finally {
			factory.close();
		}
	}

	@Test
	public void factoryBeanBuildsTheConfiguredNameFromDb() throws Exception {
		// the "dataSource" name of runtimecfg/yeepay-config.properties, read from db/<name>.properties
		ConfigDataSourceFactoryBean factory = new ConfigDataSourceFactoryBean();
		try {
			assertEquals(1, selectOne(factory.getObject()));
		} finally {
			factory.destroy();
		}
	}

	/**
	 * Returns the first column of the single row; the connection is closed in finally even when
	 * the query fails.
	 */
	private static int selectOne(DataSource dataSource) throws Exception {
		Connection connection = dataSource.getConnection();
		try {
			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery("SELECT 1");
			resultSet.next();
			return resultSet.getInt(1);
		} finally {
			connection.close();
		}
	}
}

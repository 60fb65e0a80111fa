/*
 * Builds one pooled JDBC DataSource for Spring from a per-name properties file and may wrap it in
 * a MonitorDataSource. The constructor picks the name from runtime config; getObject builds the
 * pool on its first call and returns the same object after that. creatDataSource finds and parses
 * the file into a Config, doConfig copies the pool settings, and the fill helpers merge the
 * optional driver properties. close shuts down the underlying pool, unwrapping the monitor first.
 */
package com.calmeto.g3.utils.config;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.datasource.Config;
import com.calmeto.g3.utils.common.datasource.MonitorDataSource;
import com.calmeto.g3.utils.common.datasource.YeepayComboPooledDataSource;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.FactoryBean;

/**
 * Pooling DataSource factory
 * 
 */
public class ConfigDataSource implements FactoryBean<DataSource> {

	private static final Logger logger = LoggerFactory.getLogger(ConfigDataSource.class);

	/**
	 * Selects the file dbconf/<name>.properties and names the monitor; setName can replace the
	 * constructor's default before the first getObject.
	 */
	private String name;

	/**
	 * One of three switches; if any of them is on, the pool is wrapped in a MonitorDataSource.
	 */
	private boolean useMonitor = false;

	private static String SYSPROP_DBCONFIGPATH = "dbconfigpath";

	private static final String DEFAULT_DATASOURCE = "CONFIGDS";

	/**
	 * Null until the first getObject; close reads it to find the pool to shut down.
	 */
	private DataSource dataSource;

	/**
	 * Uses the dataSource key of runtimecfg/yeepay-config.properties, or CONFIGDS when that key is
	 * empty.
	 */
	public ConfigDataSource() {
		Map<String, String> props = CommonUtils.loadProps("runtimecfg/yeepay-config.properties");
		logger.info("loadProps : " + props);
		String dataSourceName = props.get("dataSource");
		if (CheckUtils.isEmpty(dataSourceName)) {
			dataSourceName = DEFAULT_DATASOURCE;
		}
		setName(dataSourceName);
	}

	@Override
	public DataSource getObject() throws Exception {
		// The first call builds the pool and later calls return the cached object, matching
		// isSingleton returning true.
		if (dataSource == null) {
			dataSource = creatDataSource();
		} else {
			logger.info("load datasource : " + name);
		}
		return dataSource;
	}

	private DataSource creatDataSource() {
		logger.info("create datasource : " + name);
		// With -Ddbconfigpath=/etc/db and the name CONFIGDS, the file read is
		// /etc/db/CONFIGDS.properties; with no such property, the classpath resource
		// dbconf/CONFIGDS.properties is used.
		String dbConfigPath = System.getProperty(SYSPROP_DBCONFIGPATH);
		InputStream inputStream = null;
		if (dbConfigPath == null) {
			logger.info("no dbConfigPath found in system properties, load dbconf from classpath");
			inputStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("dbconf/" + name + ".properties");
		} else {
			// Adds the separator, so /etc/db and /etc/db/ resolve to the same file.
			if (!dbConfigPath.endsWith("/")) {
				dbConfigPath += "/";
			}
			logger.info("load dbconf from : " + dbConfigPath + (name + ".properties"));
			try {
				inputStream = new FileInputStream(new File(dbConfigPath + (name + ".properties")));
			} catch (FileNotFoundException e) {
				throw new RuntimeException("load dbconf file fail : " + e.getMessage(), e);
			}
		}

		try {
			Properties properties = new Properties();
			// A classpath resource that is not found gives a null stream, and Properties.load then
			// throws NullPointerException, which none of the catches below handle.
			properties.load(inputStream);
			Config config = Config.instance(properties);

			YeepayComboPooledDataSource ds = new YeepayComboPooledDataSource();

			doConfig(config, ds);

			DataSource result = ds;

			// The setter flag, the file's own setting and the yeepay.datasource.monitor system
			// property or environment variable can each turn on monitoring.
			if (useMonitor || config.isUseMonitor() || isEnvEnableMonitor()) {
				logger.info("use MonitorDataSource : " + name);
				MonitorDataSource monitor = new MonitorDataSource();
				monitor.setDataSource(ds);

				monitor.setName(name);
				monitor.setReleaseAlarmThreshold(config.getReleaseAlarmThreshold());
				monitor.setBlockingThreshold(config.getBlockingThreshold());

				result = monitor;
			}
			return result;
		} catch (FileNotFoundException fnfe) {
			throw new RuntimeException(fnfe);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} catch (PropertyVetoException pve) {
			throw new RuntimeException(pve);
		}
	}

	/**
	 * Reads the system property first, then the environment variable; only the exact lowercase
	 * text "true" counts.
	 */
	private boolean isEnvEnableMonitor() {
		String value = System.getProperty("yeepay.datasource.monitor");
		if ("true".equals(value)) {
			return true;
		}

		value = System.getenv("YEEPAY_DATASOURCE_MONITOR");
		if ("true".equals(value)) {
			return true;
		}

		return false;
	}

	/**
	 * Copies every pool setting from Config; the driver-property helpers merge their keys into one
	 * Properties object, so each one keeps the keys the others added.
	 */
	private void doConfig(Config config, YeepayComboPooledDataSource dataSource) throws PropertyVetoException {
		dataSource.setDriverClass(config.getDriverClass());
		dataSource.setJdbcUrl(config.getJdbcUrl());
		dataSource.setUser(config.getUser());
		dataSource.setPassword(config.getPassword());
		fillSchema(config.getSchema(), dataSource);
		fillEnableCancelTimeout(config.getEnableCancelTimeout(), dataSource);
		fillLoginTimeout(config.getLoginTimeout(), dataSource);
		fillQueryTimeout(config.getQueryTimeout(), dataSource);

		dataSource.setAcquireIncrement(config.getAcquireIncrement());
		dataSource.setIdleConnectionTestPeriod(config.getIdleConnectionTestPeriod());
		// The pool starts at its minimum size, so the minimum number of connections is opened when
		// the pool starts.
		dataSource.setInitialPoolSize(config.getMinPoolSize());
		dataSource.setMinPoolSize(config.getMinPoolSize());
		dataSource.setMaxPoolSize(config.getMaxPoolSize());
		dataSource.setNumHelperThreads(config.getNumHelperThreads());
		dataSource.setMaxStatementsPerConnection(config.getMaxStatementsPerConnection());
		dataSource.setMaxIdleTime(config.getMaxIdleTime());
		dataSource.setCheckoutTimeout(config.getCheckoutTimeout());
		dataSource.setAcquireRetryAttempts(config.getAcquireIncrementRetry());
		dataSource.setUnreturnedConnectionTimeout(config.getUnreturnedConnectionTimeout());
		int maxStatements = config.getMaxStatements();
		// Integer.MIN_VALUE skips the setter, so the pool keeps its own default for the statement
		// cache and for the connection age.
		if (Integer.MIN_VALUE != maxStatements) {
			dataSource.setMaxStatements(maxStatements);
		}
		int maxConnAge = config.getMaxConnectionAge();
		if (Integer.MIN_VALUE != maxConnAge) {
			dataSource.setMaxConnectionAge(maxConnAge);
		}
	}

	private void fillQueryTimeout(String queryTimeout, YeepayComboPooledDataSource dataSource) {
		if (queryTimeout != null) {
			Properties p = dataSource.getProperties();
			if (p == null) {
				p = new Properties();
			}
			p.put("QueryTimeout", queryTimeout);
			dataSource.setProperties(p);
		}

	}

	private void fillLoginTimeout(String loginTimeout, YeepayComboPooledDataSource dataSource) {
		if (loginTimeout != null) {
			Properties p = dataSource.getProperties();
			if (p == null) {
				p = new Properties();
			}
			p.put("LoginTimeout", loginTimeout);
			dataSource.setProperties(p);
		}
	}

	/**
	 * A null schema adds nothing; otherwise it reads the current driver properties, creates them
	 * if there are none, adds currentSchema, and writes them back.
	 */
	private void fillSchema(String schema, YeepayComboPooledDataSource dataSource) {
		if (schema != null) {
			Properties p = dataSource.getProperties();
			if (p == null) {
				p = new Properties();
			}
			p.put("currentSchema", schema);
			dataSource.setProperties(p);
		}
	}

	private void fillEnableCancelTimeout(String enableCancelTimeout, YeepayComboPooledDataSource dataSource) {
		if (enableCancelTimeout != null) {
			Properties p = dataSource.getProperties();
			if (p == null) {
				p = new Properties();
			}
			// Stored as the text of a Boolean, like the other keys (the pool copies only string
			// values). Any text other than "true" (case ignored) gives false.
			p.put("EnableCancelTimeout", String.valueOf(Boolean.valueOf(enableCancelTimeout)));
			dataSource.setProperties(p);
		}
	}

	@Override
	public Class<?> getObjectType() {
		return DataSource.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUseMonitor(boolean useMonitor) {
		this.useMonitor = useMonitor;
	}

	/**
	 * For a monitored source it closes the wrapped pool; errors are logged, not thrown, so
	 * shutdown goes on.
	 */
	public void close() {
		try {
			if (dataSource != null) {
				if (dataSource instanceof MonitorDataSource) {
					YeepayComboPooledDataSource pooledDataSource = (YeepayComboPooledDataSource) ((MonitorDataSource) dataSource)
							.getDataSource();
					pooledDataSource.close();
				} else if (dataSource instanceof YeepayComboPooledDataSource) {
					((YeepayComboPooledDataSource) dataSource).close();
				}
			}
		} catch (Exception e) {
			logger.error("close datasource error", e);
		}
	}
}

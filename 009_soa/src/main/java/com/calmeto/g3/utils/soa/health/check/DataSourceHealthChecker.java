/*
 * Reports the health of every DataSource bean found in the Spring context that Dubbo's ServiceBean
 * exposes. For each pool, checkHealth first reads selected configuration and pool-size properties
 * by reflection through getConfigInfo. It then opens a connection, requires at least one row of
 * type metadata, and records the product name, the version and, for a MonitorDataSource, the
 * used-connection count. Each pool's property map, tagged with its level, is stored under the bean
 * name. A final "summary" Status carries the worst level and the name of the first pool that
 * reached it.
 */
package com.calmeto.g3.utils.soa.health.check;

import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.config.spring.ServiceBean;
import com.calmeto.g3.utils.common.datasource.MonitorDataSource;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.health.HealthCheckResult;
import com.calmeto.g3.utils.soa.health.HealthStatus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;

public class DataSourceHealthChecker extends StatusHealthChecker {
    protected static final Logger logger = LoggerFactory.getLogger(DataSourceHealthChecker.class);
    /**
     * Only getters whose derived property name appears in this list are read. Other getters on the
     * bean are ignored, and a listed name that the bean lacks never appears in the map.
     */
    private final List<String> INCLUDE_PROPS = Arrays.asList("schema",
            "driverClass",
            "jdbcUrl",
            "user",
            "maxPoolSize",
            "minPoolSize",
            "maxIdleTime",
            "maxStatementsPerConnection",
            "maxStatements",
            "maxConnectionAge",
            "checkoutTimeout",
            "unreturnedConnectionTimeout",
            "acquireRetryAttempts",
            "acquireRetryDelay",
            "autoCommitOnClose",
            "loginTimeout",
            "dataSourceName",
            "numConnections",
            "numIdleConnections",
            "numBusyConnections",
            "numUnclosedOrphanedConnections",
            "threadPoolSize",
            "threadPoolNumActiveThreads",
            "threadPoolNumIdleThreads",
            "threadPoolNumTasksPending",
            "numUserPools",
            "numHelperThreads"
    );
    public DataSourceHealthChecker() {
    }

    @Override
    public HealthCheckResult checkHealth(HttpServletRequest request) {
        // The LinkedHashMap keeps the pools in the order the context returned them, with "summary"
        // added last on the normal path.
        Map<String,Object> focus = new LinkedHashMap<String,Object>();
        ApplicationContext context = ServiceBean.getSpringContext();
        // Without a context no beans can be looked up, so the result is UNKNOWN rather than ERROR.
        if (context == null) {
            focus.put("summary", new Status(Status.Level.UNKNOWN, "ApplicationContext is not initialized"));
            return new HealthCheckResult(HealthStatus.UNKNOWN, focus);
        }

        // Spring's flags here leave out non-singleton beans and do not eagerly initialise lazy
        // beans or FactoryBean products just to check them.
        Map<String, DataSource> dataSources = context.getBeansOfType(DataSource.class, false, false);
        if (dataSources == null || dataSources.size() == 0) {
            focus.put("summary", new Status(Status.Level.UNKNOWN, "DataSource is empty"));
            return new HealthCheckResult(HealthStatus.UNKNOWN, focus);
        }
        // level holds the worst level seen so far and message the bean name that set it; both stay
        // OK and null when every pool is healthy.
        Status.Level level = Status.Level.OK;
        String message = null;
        for (Map.Entry<String, DataSource> entry : dataSources.entrySet()) {
            Status.Level poolLevel = Status.Level.OK;
            DataSource dataSource = entry.getValue();
            // used stays 0 unless a MonitorDataSource reports a value, and it feeds the pool-full
            // check further down.
            long used = 0;
            // Properties are read before the connection attempt, so they still appear in the
            // result when connecting fails.
            Map<String, Object> info = getConfigInfo(dataSource);
            try {
                Connection connection = dataSource.getConnection();
                try {
                    DatabaseMetaData metaData = connection.getMetaData();
                    ResultSet resultSet = metaData.getTypeInfo();
                    try {
                        // Type info with no rows marks the pool ERROR even though the connection
                        // succeeded; the finally block closes the result set even if next()
                        // throws.
                        if (!resultSet.next()) {
                            poolLevel = Status.Level.ERROR;
                        }
                    } finally {
                        resultSet.close();
                    }
                    info.put("productName", metaData.getDatabaseProductName());
                    info.put("productVersion", metaData.getDatabaseProductVersion());
                    // A failure while reading the usage summary is only logged as a warning and
                    // leaves the pool level unchanged.
                    try {
                        if (dataSource instanceof MonitorDataSource) {
                            MonitorDataSource mds = (MonitorDataSource)dataSource;
                            used = mds.getSummary().getUsed();
                            info.put("used", used);
                        }
                    } catch (Throwable t) {
                        logger.warn(entry.getKey()+":"+t.getMessage());
                    }
                } finally {
                    connection.close();
                }
            } catch (Throwable e) {
                logger.error(entry.getKey()+":"+e.getMessage());
                poolLevel = Status.Level.ERROR;
            }
            // a pool whose used connections reach its maximum is reported as a warning
            if (poolLevel == Status.Level.OK && info.containsKey("maxPoolSize")) {
                // With maxPoolSize 20 and used 20 the pool becomes WARN; with used 19 it stays OK.
                int maxPoolSize = (Integer) info.get("maxPoolSize");
                if (maxPoolSize == used) {
                    poolLevel =  Status.Level.WARN;
                }
            }
            info.put("level", poolLevel);
            focus.put(entry.getKey(), info);
            // Escalation trace: pools A=WARN, B=ERROR, C=WARN give WARN/A, then ERROR/B, and C
            // changes nothing because level is already ERROR. Two WARN pools keep the first name,
            // since poolLevel equals level.
            if (poolLevel != Status.Level.OK && level != Status.Level.ERROR && poolLevel != level) {
                level = poolLevel;
                message = entry.getKey();
            }
        }
        focus.put("summary", new Status(level, message));
        return new HealthCheckResult(HealthStatus.valueOf(level), focus);
    }

    // collects the listed simple bean properties of the (unwrapped) data source via its getters
    private Map<String, Object> getConfigInfo(Object dataSource) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        try {
            if (dataSource instanceof MonitorDataSource) {
                // A MonitorDataSource wrapper is unwrapped recursively, so the properties come
                // from the wrapped pool and the wrapper's own getters are never read.
                return getConfigInfo(((MonitorDataSource)dataSource).getDataSource());
            }
            final Method[] methods = dataSource.getClass().getMethods();
            for (final Method method : methods) {
                try {
                    final String name = method.getName();
                    // Only public, no-argument getters with a simple return type qualify; getClass
                    // is excluded explicitly.
                    if ( (name.startsWith("get") || name.startsWith("is"))
                            && ! "getClass".equals(name)
                            && Modifier.isPublic(method.getModifiers())
                            && method.getParameterTypes().length == 0
                            && isPrimitive( method.getReturnType() )) {
                        final int i = name.startsWith("get") ? 3 : 2;
                        // Example: getMaxPoolSize gives i=3 and "m"+"axPoolSize" = "maxPoolSize";
                        // isAutoCommitOnClose gives i=2 and "autoCommitOnClose". A method named
                        // just "get" or "is" makes substring throw, and the catch below logs it
                        // and skips it.
                        final String prop = name.substring(i, i+1).toLowerCase() + name.substring(i+1);
                        if (INCLUDE_PROPS.contains(prop)) {
                            final Object value = method.invoke(dataSource);
                            // Null values are left out, so a missing key means the getter returned
                            // null or failed.
                            if (value != null) {
                                info.put(prop, value);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn(e.getMessage());
                }
            }
        } catch (Throwable e) {
            logger.warn(e.getMessage());
        }
        return info;
    }


    /**
     * Accepts primitives, their wrapper types, String and Object. For Object-typed getters the
     * value is stored as returned, whatever its runtime type; other types such as collections or
     * dates are skipped.
     */
    private boolean isPrimitive(Class<?> type) {
        return    type.isPrimitive()
                || type == String.class
                || type == Character.class
                || type == Boolean.class
                || type == Byte.class
                || type == Short.class
                || type == Integer.class
                || type == Long.class
                || type == Float.class
                || type == Double.class
                || type == Object.class;
    }

    @Override
    public String getName() {
        return "datasource";
    }
}

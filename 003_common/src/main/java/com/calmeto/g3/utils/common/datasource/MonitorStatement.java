/*
 * Intercepts every call on a JDBC statement made for a monitored connection. getProxy builds a
 * dynamic proxy once, typed as the most specific of CallableStatement, PreparedStatement or
 * Statement that the driver statement implements. invoke sends close to the driver statement and
 * then has the MonitorConnection drop this handler. Methods other than execute ones pass straight
 * through, and around each execute method the handler updates the connection's status and times
 * the call against the data source's blockingThreshold.
 */
package com.calmeto.g3.utils.common.datasource;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Proxy handler for a statement of a monitored connection. While an execute method runs the
 * connection's status is "executing: sql", afterwards "executed: sql"; a run longer than the data
 * source's blockingThreshold is logged. Closing the statement drops it from its connection.
 */
public class MonitorStatement implements InvocationHandler {

    private static final Logger logger = LoggerFactory.getLogger(MonitorStatement.class);

    private final MonitorConnection monitorConnection;

    private final MonitorDataSource monitorDataSource;

    private final String sql;

    private final Statement statement;

    private Statement proxy;

    public MonitorStatement(MonitorConnection monitorConnection, MonitorDataSource monitorDataSource, String sql, Statement statement) {
        this.monitorConnection = monitorConnection;
        this.monitorDataSource = monitorDataSource;
        this.sql = sql;
        this.statement = statement;
    }

    /**
     * A proxy of the same statement kind as the driver's (CallableStatement, PreparedStatement or
     * Statement).
     */
    public Statement getProxy() {
        // Created lazily on the first call and reused after that.
        if (proxy == null) {
            Class<?> type = Statement.class;
            // CallableStatement is tested first because it extends PreparedStatement; the proxy
            // implements only the one chosen interface, so casting it to a driver class fails.
            if (statement instanceof CallableStatement) {
                type = CallableStatement.class;
            } else if (statement instanceof PreparedStatement) {
                type = PreparedStatement.class;
            }
            proxy = (Statement) Proxy.newProxyInstance(MonitorStatement.class.getClassLoader(), new Class<?>[] { type }, this);
        }
        return proxy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        // The finally block drops the statement from its connection even when the driver's close
        // throws, and that exception still reaches the caller.
        if ("close".equals(name)) {
            try {
                statement.close();
            } finally {
                monitorConnection.releaseStatement(this);
            }
            return null;
        }
        // Any name starting with "execute" is monitored, such as executeQuery, executeUpdate and
        // executeBatch.
        if (!name.startsWith("execute")) {
            return MonitorUtils.invoke(method, statement, args);
        }
        // A plain Statement gets its SQL as the first argument, while prepared statements run
        // execute() with no arguments and show the SQL given at construction; executeQuery("select
        // 1") sets "executing: select 1".
        String executing = (args != null && args.length > 0 && args[0] instanceof String) ? (String) args[0] : sql;
        monitorConnection.setStatus("executing: " + executing);
        long start = System.currentTimeMillis();
        try {
            return MonitorUtils.invoke(method, statement, args);
        } finally {
            long used = System.currentTimeMillis() - start;
            monitorConnection.setStatus("executed: " + executing);
            if (used > monitorDataSource.getBlockingThreshold()) {
                logger.warn("sql [" + executing + "] used " + used + " milliseconds.");
            }
        }
    }
}

/*
 * Wraps a target DataSource so each connection it hands out is timed and recorded until it is
 * released. getConnection measures how long the target took, then open wraps the driver connection
 * in a MonitorConnection, records it under the driver connection, and returns the
 * MonitorConnection's proxy; releaseConnection removes the entry and checks how long it was held.
 * The static DATASOURCES registry is filled by setName and shared by all instances, and the two
 * monitors registered at class load read it, so a data source is reported only once it is named.
 * Counters are atomic, and the connection map is guarded by synchronizing on it.
 */
package com.calmeto.g3.utils.common.datasource;

import com.calmeto.g3.utils.common.DebugUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.common.monitor.ListableServiceMonitor;
import com.calmeto.g3.utils.common.monitor.ServiceMonitorRegister;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

/**
 * DataSource wrapper that tracks every connection handed out until it is closed. A connection
 * that took longer than blockingThreshold ms to fetch counts as a fetch alarm, one held longer
 * than releaseAlarmThreshold ms before its close counts as a release alarm. The data sources are
 * reported, by name, through the monitors "monitor-datasource-summary" (one map per data source)
 * and "monitor-connection" (one map per open connection; by data source name a map of connection
 * id to connection).
 */
public class MonitorDataSource implements DataSource {

    private static final Logger logger = LoggerFactory.getLogger(MonitorDataSource.class);

    /**
     * Keyed by name and read by monitor queries while setName writes to it; when two instances are
     * given the same name, only the later one stays registered.
     */
    private static final Map<String, MonitorDataSource> DATASOURCES = new ConcurrentHashMap<String, MonitorDataSource>();

    private DataSource dataSource;

    private String name;

    /**
     * Both thresholds are in milliseconds; blockingThreshold also decides when MonitorStatement
     * logs slow SQL.
     */
    private long releaseAlarmThreshold = 5000;

    private long blockingThreshold = 10000;

    private boolean enableMonitorStatement = true;

    /**
     * Connection ids start at 1 and are unique only within one instance, so two data sources can
     * both report id 1.
     */
    private final AtomicLong seq = new AtomicLong(0);

    /**
     * The two alarm counters only grow and are never reset; summaryStatus reports them.
     */
    private final AtomicLong fetchAlarmCount = new AtomicLong(0);

    private final AtomicLong releaseAlarmCount = new AtomicLong(0);

    /**
     * open connections, keyed by the identity of the driver's connection (a pool's connection may
     * change its hashCode once closed)
     */
    private final Map<Connection, MonitorConnection> connections = new IdentityHashMap<Connection, MonitorConnection>();

    static {
        // Runs once per class load, before any instance exists; the monitors look up DATASOURCES
        // at query time, so instances named later still show.
        registerToMonitor();
    }

    /**
     * Open-connection count of a data source.
     */
    public static class Summary {
        private final long used;

        Summary(long used) {
            this.used = used;
        }

        public long getUsed() {
            return used;
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The name the monitors report this data source under.
     */
    public void setName(String name) {
        // The two-argument remove drops the old entry only while it still maps to this instance,
        // so another data source that has taken the old name keeps it.
        if (this.name != null) {
            DATASOURCES.remove(this.name, this);
        }
        this.name = name;
        // name must not be null, because ConcurrentHashMap rejects null keys.
        DATASOURCES.put(name, this);
    }

    public void setReleaseAlarmThreshold(long releaseAlarmThreshold) {
        this.releaseAlarmThreshold = releaseAlarmThreshold;
    }

    public long getBlockingThreshold() {
        return blockingThreshold;
    }

    public void setBlockingThreshold(long blockingThreshold) {
        this.blockingThreshold = blockingThreshold;
    }

    /**
     * When true (the default) statements are wrapped so the connection's status shows the SQL it
     * runs.
     */
    public boolean isEnableMonitorStatement() {
        return enableMonitorStatement;
    }

    public Summary getSummary() {
        return new Summary(openConnections().size());
    }

    @Override
    public Connection getConnection() throws SQLException {
        // start is taken before the target is asked, so the measured time includes any wait inside
        // the pool.
        long start = System.currentTimeMillis();
        return open(dataSource.getConnection(), start);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        long start = System.currentTimeMillis();
        return open(dataSource.getConnection(username, password), start);
    }

    /**
     * Example: start 1000, now 11500 and threshold 10000 give 10500 > 10000, so a fetch alarm is
     * counted and logged; exactly 10000 is not an alarm.
     */
    private Connection open(Connection connection, long start) {
        long now = System.currentTimeMillis();
        if (now - start > blockingThreshold) {
            fetchAlarmCount.incrementAndGet();
            logger.warn("fetch connection from " + name + " used " + (now - start) + " milliseconds.");
        }
        MonitorConnection monitorConnection = new MonitorConnection(this);
        monitorConnection.setId(seq.incrementAndGet());
        monitorConnection.setConnection(connection);
        monitorConnection.setOwnerThread(Thread.currentThread());
        // created-time is when the request began and proxy-time is when the connection was handed
        // out; the hold time at release is measured from proxy-time.
        monitorConnection.setCreatedTime(new Date(start));
        monitorConnection.setProxyTime(new Date(now));
        // Captures the fetching caller's stack, so the monitors can show which code holds the
        // connection.
        monitorConnection.setThreadStack(DebugUtils.getStackTrace(Thread.currentThread().getStackTrace()));
        monitorConnection.setStatus("open");
        synchronized (connections) {
            // The key is the driver connection, compared by identity, so releaseConnection finds
            // the entry only when given that same object and not the proxy.
            connections.put(connection, monitorConnection);
        }
        return monitorConnection.getProxy();
    }

    /**
     * Called when a handed-out connection is closed: it leaves the open connections.
     */
    public void releaseConnection(Connection connection) {
        MonitorConnection monitorConnection;
        synchronized (connections) {
            monitorConnection = connections.remove(connection);
        }
        // An unknown or already released connection is ignored, so releasing one twice counts at
        // most one alarm.
        if (monitorConnection == null) {
            return;
        }
        // Example: proxy-time 2000 and release at 7500 give held 5500 > 5000 (the default), so a
        // release alarm is counted.
        long held = System.currentTimeMillis() - monitorConnection.getProxyTime().getTime();
        if (held > releaseAlarmThreshold) {
            releaseAlarmCount.incrementAndGet();
            logger.warn("connection " + monitorConnection.getId() + " of " + name + " was held " + held + " milliseconds.");
        }
    }

    /**
     * The copy is made under the lock, so callers can iterate it without holding the lock while
     * other threads open or release connections.
     */
    private List<MonitorConnection> openConnections() {
        synchronized (connections) {
            return new ArrayList<MonitorConnection>(connections.values());
        }
    }

    private Map<String, Object> summaryStatus() {
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("name", name);
        item.put("used", (long) openConnections().size());
        item.put("fetchAlarmCount", fetchAlarmCount.get());
        item.put("releaseAlarmCount", releaseAlarmCount.get());
        item.put("blockingThreshold", blockingThreshold);
        item.put("releaseAlarmThreshold", releaseAlarmThreshold);
        return item;
    }

    /**
     * The owner thread is the thread that fetched the connection.
     */
    private Map<String, Object> connectionStatus(MonitorConnection connection, SimpleDateFormat format) {
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("datasource", name);
        item.put("id", connection.getId());
        item.put("thread-id", connection.getOwnerThread().getId());
        item.put("thread-name", connection.getOwnerThread().getName());
        item.put("created-time", format.format(connection.getCreatedTime()));
        item.put("proxy-time", format.format(connection.getProxyTime()));
        item.put("status", connection.getStatus());
        item.put("thread-stack", connection.getThreadStack());
        return item;
    }

    private static void registerToMonitor() {
        // getServiceStatus takes a data source name and gives null for an unknown one.
        ServiceMonitorRegister.registListableServiceMonitor("monitor-datasource-summary", new ListableServiceMonitor() {
            @Override
            public List<?> getAllServiceStatus() {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (MonitorDataSource ds : DATASOURCES.values()) {
                    list.add(ds.summaryStatus());
                }
                return list;
            }

            @Override
            public Object getServiceStatus(String key) {
                MonitorDataSource ds = DATASOURCES.get(key);
                return ds == null ? null : ds.summaryStatus();
            }
        });

        ServiceMonitorRegister.registListableServiceMonitor("monitor-connection", new ListableServiceMonitor() {
            @Override
            public List<?> getAllServiceStatus() {
                // A new formatter is made for each query because SimpleDateFormat keeps state
                // between calls; "S" prints milliseconds unpadded, so 5 ms shows as ":5".
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S");
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (MonitorDataSource ds : DATASOURCES.values()) {
                    for (MonitorConnection connection : ds.openConnections()) {
                        list.add(ds.connectionStatus(connection, format));
                    }
                }
                return list;
            }

            @Override
            public Object getServiceStatus(String key) {
                // Returns a map from each open connection's id, as a string, to that connection's
                // status map.
                MonitorDataSource ds = DATASOURCES.get(key);
                if (ds == null) {
                    return null;
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S");
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                for (MonitorConnection connection : ds.openConnections()) {
                    map.put(String.valueOf(connection.getId()), ds.connectionStatus(connection, format));
                }
                return map;
            }
        });
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        // Log writer, login timeout and parent logger go straight to the target, which must
        // already be set.
        return dataSource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        dataSource.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        dataSource.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return dataSource.getLoginTimeout();
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return dataSource.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Asking for MonitorDataSource or DataSource returns this wrapper itself; anything else is
        // asked of the target.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return dataSource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || dataSource.isWrapperFor(iface);
    }
}

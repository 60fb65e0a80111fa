/*
 * Holds JDBC and connection-pool settings read from a Properties object. instance looks up each
 * key and hands the raw string to a setter. Each setter puts in a class-level default when the
 * property is absent (null) and otherwise parses the text, so a missing key and a malformed one
 * behave differently. The public static defaults are not final, so changing them before instance
 * runs changes the values it fills in. The timeout and cancel settings stay strings, while pool
 * sizes become ints and monitor thresholds become longs.
 */
package com.calmeto.g3.utils.common.datasource;

import com.calmeto.g3.utils.common.encrypt.AES;

import java.util.Properties;

public class Config {
    /**
     * setPassword passes every password value through AES.decryptFromBase64 with this key.
     */
    public static final String AES_KEY = "PLACEHOLDER_AES_KEY";

    /**
     * 连接池初始化大小
     */
    public static int MIN_POOL_SIZE = 10;

    /**
     * 连接池最大size值
     */
    public static int MAX_POOL_SIZE = 20;

    /**
     * 连接池增加步长
     */
    public static int DEFAULT_INCREMENT = 5;

    /**
     * 数据库测试间隔
     */
    public static int DEFAULT_TEST_PERIOD = 30;

    /**
     * 连接最大缓存statement数量
     */
    public static int DEFAULT_MAX_STATE_PER_CONN = 100;

    /**
     * 工作线程数
     */
    public static int DEFAULT_NUM_HELPER_THREADS = 5;

    /**
     * 最大重试次数
     */
    public static int DEFAULT_INCREMENT_RETRY = 1;

    /**
     * 最大连接超时
     */
    public static int DEFAULT_UNRETURNED_CONNECTION_TIMEOUT = 0;

    /**
     * 最大空闲时间
     */
    public static int DEFAULT_MAX_IDLE_TIME = 300;

    /**
     * 取得连接时的超时时间
     */
    public static int DEFAULT_CHECKOUT_TIME = 10000;

    /**
     * These are the defaults for loginTimeout, queryTimeout and enableCancelTimeout. The setters
     * turn them into strings, so a missing loginTimeout becomes "10" and a missing
     * enableCancelTimeout becomes "true".
     */
    public static int LOGIN_TIMEOUT = 10;
    public static int QUERY_TIMEOUT = 60;

    public static boolean ENABLE_CANCEL_TIMEOUT = true;

    private String driverClass;
    private String jdbcUrl;
    private String user;
    private String password;
    private String schema;

    /**
     * These three keep the raw property text, and nothing here checks that it holds a number or a
     * boolean.
     */
    private String loginTimeout;
    private String queryTimeout;
    private String enableCancelTimeout;
    /**
     * instance fills these from the pool properties. A missing key gives the matching static
     * default, except for maxStatements and maxConnectionAge, which get Integer.MIN_VALUE.
     */
    private int maxPoolSize;
    private int minPoolSize;
    private int acquireIncrement;
    private int acquireIncrementRetry;
    private int idleConnectionTestPeriod;
    private int maxStatementsPerConnection;
    private int numHelperThreads;
    private int maxStatements;
    private int maxConnectionAge;
    private int maxIdleTime;
    private int checkoutTimeout;
    private int unreturnedConnectionTimeout;
    /**
     * These starting values match the defaults that setUseMonitor, setReleaseAlarmThreshold and
     * setBlockingThreshold apply for a missing key. So new Config() and instance with empty
     * Properties agree on these three.
     */
    private boolean useMonitor = true;
    private long releaseAlarmThreshold = 5000;
    private long blockingThreshold = 10000;

    /**
     * 根据property生成配置信息
     */
    public static Config instance(Properties prop) {
        // Every setter runs even when its key is absent, because the null branch is what puts in
        // the default. Skipping a call would leave the int fields at 0 and the string fields null.
        Config config = new Config();
        config.setJdbcUrl(prop.getProperty("jdbcUrl"));
        config.setDriverClass(prop.getProperty("driverClass"));
        config.setUser(prop.getProperty("user"));
        config.setPassword(prop.getProperty("password"));
        config.setSchema(prop.getProperty("schema"));

        config.setLoginTimeout(prop.getProperty("loginTimeout"));
        config.setEnableCancelTimeout(prop.getProperty("enableCancelTimeout"));
        config.setQueryTimeout(prop.getProperty("queryTimeout"));

        // Several keys differ from the field names: "min", "max", "increment", "maxIdle",
        // lowercase "testperiod" and singular "maxStatementPerConnection". Properties lookups are
        // case-sensitive, so a key written "testPeriod" is not read.
        String min = prop.getProperty("min");
        String max = prop.getProperty("max");
        String increment = prop.getProperty("increment");
        String incrementRetry = prop.getProperty("incrementRetry");
        String testPeriod = prop.getProperty("testperiod");
        String maxIdle = prop.getProperty("maxIdle");
        String checkoutTimeout = prop.getProperty("checkoutTimeout");
        String unreturnedConnectionTimeout = prop.getProperty("unreturnedConnectionTimeout");
        String maxStatementPerConn = prop.getProperty("maxStatementPerConnection");
        String numHelperThreads = prop.getProperty("numHelperThreads");
        String maxStatements = prop.getProperty("maxStatements");
        String maxConnectionAge = prop.getProperty("maxConnectionAge");

        String useMonitor = prop.getProperty("useMonitor");
        String releaseAlarmThreshold = prop.getProperty("releaseAlarmThreshold");
        String blockingThreshold = prop.getProperty("blockingThreshold");

        // Values are stored as given: min and max are not compared with each other, and a
        // malformed number throws NumberFormatException out of instance.
        config.setMinPoolSize(min);
        config.setMaxPoolSize(max);
        config.setAcquireIncrement(increment);
        config.setAcquireIncrementRetry(incrementRetry);
        config.setIdleConnectionTestPeriod(testPeriod);
        config.setMaxStatementsPerConnection(maxStatementPerConn);
        config.setNumHelperThreads(numHelperThreads);
        config.setMaxStatements(maxStatements);
        config.setMaxConnectionAge(maxConnectionAge);
        config.setMaxIdleTime(maxIdle);
        config.setCheckoutTimeout(checkoutTimeout);
        config.setUnreturnedConnectionTimeout(unreturnedConnectionTimeout);

        config.setUseMonitor(useMonitor);
        config.setReleaseAlarmThreshold(releaseAlarmThreshold);
        config.setBlockingThreshold(blockingThreshold);

        return config;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Stores the decrypted result instead of the value passed in, so getPassword returns that
        // result. instance calls this with whatever the password property holds, including null.
        this.password = AES.decryptFromBase64(password, AES_KEY);
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getLoginTimeout() {
        return loginTimeout;
    }

    /**
     * Only null picks the default, and an empty string is kept as it is.
     */
    public void setLoginTimeout(String loginTimeout) {
        if (loginTimeout == null) {
            this.loginTimeout = String.valueOf(LOGIN_TIMEOUT);
        } else {
            this.loginTimeout = loginTimeout;
        }
    }

    public String getQueryTimeout() {
        return queryTimeout;
    }

    public void setQueryTimeout(String queryTimeout) {
        if (queryTimeout == null) {
            this.queryTimeout = String.valueOf(QUERY_TIMEOUT);
        } else {
            this.queryTimeout = queryTimeout;
        }
    }

    public String getEnableCancelTimeout() {
        return enableCancelTimeout;
    }

    public void setEnableCancelTimeout(String enableCancelTimeout) {
        if (enableCancelTimeout == null) {
            this.enableCancelTimeout = String.valueOf(ENABLE_CANCEL_TIMEOUT);
        } else {
            this.enableCancelTimeout = enableCancelTimeout;
        }
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * Only a missing value falls back to MAX_POOL_SIZE. A value of "" or "20 " makes
     * Integer.parseInt throw NumberFormatException.
     */
    public void setMaxPoolSize(String maxPoolSize) {
        if (maxPoolSize == null) {
            this.maxPoolSize = MAX_POOL_SIZE;
        } else {
            this.maxPoolSize = Integer.parseInt(maxPoolSize);
        }
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(String minPoolSize) {
        if (minPoolSize == null) {
            this.minPoolSize = MIN_POOL_SIZE;
        } else {
            this.minPoolSize = Integer.parseInt(minPoolSize);
        }
    }

    public void setIdleConnectionTestPeriod(String period) {
        if (period == null) {
            idleConnectionTestPeriod = DEFAULT_TEST_PERIOD;
        } else {
            idleConnectionTestPeriod = Integer.parseInt(period);
        }
    }

    /**
     * The same null-to-default rule applies here, but instance reads this value from the key
     * "maxIdle".
     */
    public void setMaxIdleTime(String idleTime) {
        if (idleTime == null) {
            maxIdleTime = DEFAULT_MAX_IDLE_TIME;
        } else {
            maxIdleTime = Integer.parseInt(idleTime);
        }
    }

    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public int getAcquireIncrement() {
        return acquireIncrement;
    }

    public int getIdleConnectionTestPeriod() {
        return idleConnectionTestPeriod;
    }

    public void setAcquireIncrement(String acquireIncrement) {
        if (acquireIncrement == null) {
            this.acquireIncrement = DEFAULT_INCREMENT;
        } else {
            this.acquireIncrement = Integer.parseInt(acquireIncrement);
        }
    }

    public int getMaxStatementsPerConnection() {
        return maxStatementsPerConnection;
    }

    public void setMaxStatementsPerConnection(String maxStatementsPerConnection) {
        if (maxStatementsPerConnection == null) {
            this.maxStatementsPerConnection = DEFAULT_MAX_STATE_PER_CONN;
        } else {
            this.maxStatementsPerConnection = Integer.parseInt(maxStatementsPerConnection);
        }
    }

    public int getNumHelperThreads() {
        return numHelperThreads;
    }

    public void setNumHelperThreads(String numHelperThreads) {
        if (numHelperThreads == null) {
            this.numHelperThreads = DEFAULT_NUM_HELPER_THREADS;
        } else {
            this.numHelperThreads = Integer.parseInt(numHelperThreads);
        }
    }

    public int getMaxStatements() {
        return maxStatements;
    }

    public void setMaxStatements(String maxStatements) {
        if (maxStatements == null) {
            // A missing maxStatements leaves Integer.MIN_VALUE here instead of a static default,
            // and setMaxConnectionAge does the same.
            this.maxStatements = Integer.MIN_VALUE;
        } else {
            this.maxStatements = Integer.parseInt(maxStatements);
        }
    }

    public int getMaxConnectionAge() {
        return maxConnectionAge;
    }

    public void setMaxConnectionAge(String maxConnectionAge) {
        if (maxConnectionAge == null) {
            this.maxConnectionAge = Integer.MIN_VALUE;
        } else {
            this.maxConnectionAge = Integer.parseInt(maxConnectionAge);
        }
    }

    public int getCheckoutTimeout() {
        return checkoutTimeout;
    }

    public void setCheckoutTimeout(String timeout) {
        if (timeout == null) {
            checkoutTimeout = DEFAULT_CHECKOUT_TIME;
        } else {
            checkoutTimeout = Integer.parseInt(timeout);
        }
    }

    public boolean isUseMonitor() {
        return useMonitor;
    }

    public void setUseMonitor(String useMonitor) {
        if (useMonitor == null) {
            this.useMonitor = true;
        } else {
            // Boolean.valueOf gives true only for "true" in any letter case. So "yes", "1" or ""
            // turn monitoring off, while a missing key leaves it on.
            this.useMonitor = Boolean.valueOf(useMonitor);
        }
    }

    public long getReleaseAlarmThreshold() {
        return releaseAlarmThreshold;
    }

    public void setReleaseAlarmThreshold(String releaseAlarmThreshold) {
        if (releaseAlarmThreshold == null) {
            this.releaseAlarmThreshold = 5000;
        } else {
            // Long.valueOf throws NumberFormatException on text that is not a number, and the
            // boxed result is unboxed into the long field.
            this.releaseAlarmThreshold = Long.valueOf(releaseAlarmThreshold);
        }
    }

    public long getBlockingThreshold() {
        return blockingThreshold;
    }

    public void setBlockingThreshold(String blockingThreshold) {
        if (blockingThreshold == null) {
            this.blockingThreshold = 10000;
        } else {
            this.blockingThreshold = Long.valueOf(blockingThreshold);
        }
    }

    public int getAcquireIncrementRetry() {
        return acquireIncrementRetry;
    }

    public void setAcquireIncrementRetry(String retry) {
        if (retry == null) {
            acquireIncrementRetry = DEFAULT_INCREMENT_RETRY;
        } else {
            acquireIncrementRetry = Integer.parseInt(retry);
        }
    }

    public int getUnreturnedConnectionTimeout() {
        return unreturnedConnectionTimeout;
    }

    /**
     * A missing key gives DEFAULT_UNRETURNED_CONNECTION_TIMEOUT, which is 0.
     */
    public void setUnreturnedConnectionTimeout(String timeout) {
        if (timeout == null) {
            unreturnedConnectionTimeout = DEFAULT_UNRETURNED_CONNECTION_TIMEOUT;
        } else {
            unreturnedConnectionTimeout = Integer.parseInt(timeout);
        }
    }

}

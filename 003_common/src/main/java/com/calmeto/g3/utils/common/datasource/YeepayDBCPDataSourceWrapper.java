/*
 * Configures a DBCP connection pool from a properties file named by dsFile. The constructor sets a
 * default driver class. Setting dsFile then loads db/<dsFile>.properties, passes it to Config, and
 * copies the driver, URL, credentials, schema and pool sizes onto the pool.
 */
package com.calmeto.g3.utils.common.datasource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * dbcp datasource wrapper
 */
public class YeepayDBCPDataSourceWrapper extends BasicDataSource {
    /**
     * Driver class used until a properties file supplies another one.
     */
    private static String DEFAULT_DRIVERCLASS = "com.ibm.db2.jcc.DB2Driver";

    private String        dsFile;

    public YeepayDBCPDataSourceWrapper(){
        super();
        setDriverClassName(DEFAULT_DRIVERCLASS);
    }

    /**
     * @param dsFile
     *            the dsFile to set
     */
    public void setDsFile(String dsFile) {
        // The field must be set before doConfig runs, because doConfig builds the path from it;
        // for example "order" reads db/order.properties.
        this.dsFile = dsFile;
        doConfig();
    }

    private void doConfig() {
        try {
            InputStream is = FileLoader.loadFile("db/" + this.dsFile + ".properties");
            Properties prop = new Properties();
            prop.load(is);
            Config config = Config.instance(prop);
            // A null setting leaves the current value in place, so the constructor's default
            // driver survives a file with no driver entry.
            if (config.getDriverClass() != null) {
                this.setDriverClassName(config.getDriverClass());
            }
            if (config.getJdbcUrl() != null) {
                this.setUrl(config.getJdbcUrl());
            }
            if (config.getUser() != null) {
                this.setUsername(config.getUser());
            }
            if (config.getPassword() != null) {
                this.setPassword(config.getPassword());
            }
            if (config.getSchema() != null) {
                this.addConnectionProperty("currentSchema", config.getSchema());
            }
            // Pool sizes are copied every time, unlike the null-checked settings above.
            this.setInitialSize(config.getMinPoolSize());
            this.setMaxActive(config.getMaxPoolSize());
        } catch (FileNotFoundException e) {
            // Read failures are rethrown unchecked, so the setDsFile call itself fails.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setSchema(String schema) {
        // Writes the same connection property as the file's schema, so whichever of the two calls
        // runs last decides the schema.
        this.addConnectionProperty("currentSchema", schema);
    }
}

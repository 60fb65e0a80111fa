/*
 * Builds a connection pool by creating the class named in the config through reflection. It then
 * fills in the driver, URL, user name and password, using the setters of the matching pool type:
 * DBCP BasicDataSource or C3P0 ComboPooledDataSource. An instance of any other class gives null.
 * Each call creates a separate pool object.
 */
package com.calmeto.g3.utils.dal.datasource;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.calmeto.g3.utils.dal.exception.DataSourceException;
import com.calmeto.g3.utils.dal.support.ObjectInstancer;
import com.calmeto.g3.utils.dal.support.ReflectionUtil;
import com.calmeto.g3.utils.dal.tableroute.DataSourceConfig;

import java.beans.PropertyVetoException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class DefaultDataSourceLocator implements DataSourceLocator {

    /**default datasource type*/
    private final Class DBCP = BasicDataSource.class;
    private final Class C3P0 = ComboPooledDataSource.class;
    
    /**
     * Subclasses of either pool class pass the isInstance checks. DBCP is tested first, so a class
     * that matched both would be set up as DBCP.
     */
    @Override
    public DataSource getDataSource(DataSourceConfig config) {
        
        DataSource result = null;
        
        // Not cached: every data-source entry gets its own pool instance.
        Object instance = ObjectInstancer.newInstance(ReflectionUtil.classForName(config.getClazz()), false);
        
        if(DBCP.isInstance(instance)){       	
            result = initDBCP(config,instance);
        }else if(C3P0.isInstance(instance)){
            result = initC3P0(config, instance);
        }
        return result;
    }

    /**
     * Only the connection settings are copied; pool sizing and timeouts keep the BasicDataSource
     * defaults.
     */
    private DataSource initDBCP(DataSourceConfig config,Object instance) {
        
        BasicDataSource bds = (BasicDataSource)instance;
        bds.setDriverClassName(config.getDriverClass());
        bds.setUrl(config.getUrl());
        bds.setUsername(config.getUserName());
        bds.setPassword(config.getPassword());
        
        return bds;
    }
    
    /**
     * C3P0 can reject the driver class with PropertyVetoException. That is reported as a
     * DataSourceException naming the data source, and it stops the setup before the URL and
     * credentials are set.
     */
    private DataSource initC3P0(DataSourceConfig config,Object instance){
        
        ComboPooledDataSource cpds = (ComboPooledDataSource)instance;
        try {
            cpds.setDriverClass(config.getDriverClass());
        } catch (PropertyVetoException e) {
            throw new DataSourceException(new StringBuilder("initialize dataSource failed. dsName: ").append(config.getName()).toString());
        }
        cpds.setJdbcUrl(config.getUrl());
        cpds.setUser(config.getUserName());
        cpds.setPassword(config.getPassword());
        
        return cpds;
    }
    
}

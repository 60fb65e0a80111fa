/*
 * Looks up a DataSource in JNDI by the config's name, adding the container environment prefix when
 * the name lacks it. The bound object must be a DataSource. A naming failure and a bound object of
 * the wrong type both surface as DataSourceException. A new InitialContext is created for each
 * lookup.
 */
package com.calmeto.g3.utils.dal.datasource;

import com.calmeto.g3.utils.dal.exception.DataSourceException;
import com.calmeto.g3.utils.dal.tableroute.DataSourceConfig;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class JndiDataSourceLocator implements DataSourceLocator{
    
    public static final String CONTAINER_PREFIX = "java:comp/env/";
    
    @Override
    public DataSource getDataSource(DataSourceConfig config) {

        DataSource ds = null;
        try {
            Context initCtx = new InitialContext();
            String dsName = convertJndiName(config.getName());
            Object bound = initCtx.lookup(dsName);
            // A lookup that returns null also fails this check, because isInstance(null) is false.
            if(!(DataSource.class.isInstance(bound))){
                 throw new DataSourceException(new StringBuilder("the type of Object from initContext is not matched with ")
                            .append(DataSource.class).toString());
            }
            ds = (DataSource)bound;
        } catch (NamingException e) {
            throw new DataSourceException("get dataSource from initContext failed.", e);
        }
        
        return ds;
    }
    
    /**
     * Example: "jdbc/orders" becomes "java:comp/env/jdbc/orders", while
     * "java:comp/env/jdbc/orders" is kept unchanged. A null name throws NullPointerException from
     * startsWith.
     */
    private static String convertJndiName(String dsName){
        if(!dsName.startsWith(CONTAINER_PREFIX)){
            dsName = new StringBuilder(CONTAINER_PREFIX).append(dsName).toString();
        }
        return dsName;
    }

}

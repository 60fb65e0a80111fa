package com.calmeto.g3.utils.common.datasource;

import javax.sql.DataSource;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

/**
 * Spring factory of a named pool: name "pay" builds a YeepayDBCPDataSourceWrapper from
 * db/pay.properties, once; the pool is closed when the Spring context closes.
 */
public class DataSourceFactoryBean implements FactoryBean<DataSource>, DisposableBean {

    private String name;

    private YeepayDBCPDataSourceWrapper dataSource;

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public synchronized DataSource getObject() throws Exception {
        if (dataSource == null) {
            YeepayDBCPDataSourceWrapper ds = new YeepayDBCPDataSourceWrapper();
            ds.setDsFile(name);
            dataSource = ds;
        }
        return dataSource;
    }

    @Override
    public Class<?> getObjectType() {
        return DataSource.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public synchronized void destroy() throws Exception {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }
}

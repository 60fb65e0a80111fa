/*
 * Creates and configures units of work. A factory is initialized once from the ORM configuration,
 * then makes units of work for a data source and connection, attaches statement mappers, rewrites
 * statements by split parameter, and is finally destroyed.
 */
package com.calmeto.g3.utils.dal.unitofwork;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.config.ORMConfig;
import com.calmeto.g3.utils.dal.executor.SplitParam;

import java.sql.Connection;

import javax.sql.DataSource;

public interface UnitOfWorkFactory {
    public void init(ORMConfig config);

    /**
     * The unit of work is built over the caller's connection, which UnitOfWorkManager takes from
     * DataSourceRepository.
     */
    public UnitOfWork newUnitOfWork(DALConfiguration config,
                                    DataSource dataSource,
                                    Connection conn);

    public boolean isSpringManagedTransaction();

    public void setStatementMapper(String templateName, Object instance,
                                   DataSource ds, StatementMapper statementMapper);

    public String getNewStatement(String ormConfigFile, String statementId,String statementType,SplitParam splitParam);

    public void destroy();
}

/*
 * Hands out one cached unit of work per data source and closes the cached units and connections at
 * the end. getUnitOfWork reads the resource store under the key "unit_of_work_per_ds" and only on
 * a miss opens a connection, asks the configured factory for a new unit and binds it under the
 * same key, so later calls for that data source reuse it. The two close methods walk the maps
 * stored under "unit_of_work_per_ds" and "connection_of_per_ds"; closing units of work first and
 * then connections is the order the data flow suggests.
 */
package com.calmeto.g3.utils.dal.unitofwork;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.datasource.ConnectionHolder;
import com.calmeto.g3.utils.dal.datasource.DataSourceRepository;
import com.calmeto.g3.utils.dal.support.ThreadVariableManager;

import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

public class UnitOfWorkManager {
    private static Logger logger = LoggerFactory.getLogger(UnitOfWorkManager.class);

    public static UnitOfWork getUnitOfWork(DALConfiguration config, DataSource dataSource) {
        long startTime = System.currentTimeMillis();
        UnitOfWork unitOfWork = (UnitOfWork) ThreadVariableManager.getResource("unit_of_work_per_ds", dataSource);
        if (unitOfWork == null) {
            // The connection holder comes from the repository, so closeAllConnections can later
            // find it under "connection_of_per_ds" and release it.
            ConnectionHolder holder = DataSourceRepository.getConnection(dataSource, config);
            UnitOfWorkFactory factory = config.getUnitOfWorkFactory();
            unitOfWork = factory.newUnitOfWork(config, dataSource, holder.getConnection());
            // Binding under the data source is what lets the next call return this same unit
            // instead of opening another connection.
            ThreadVariableManager.bindResource("unit_of_work_per_ds", dataSource, unitOfWork);
        }
        logger.debug("get UnitOfWork times(ms): "+ (System.currentTimeMillis()-startTime));
        return unitOfWork;
    }

    public static void closeAllUnitOfWorks() {
        // A null map means no unit of work was bound, so there is nothing to close.
        Map<Object,Object> unitOfWorkDsMap = ThreadVariableManager.getResource("unit_of_work_per_ds");
        if ( unitOfWorkDsMap != null) {
            Iterator<Map.Entry<Object, Object>> iter = unitOfWorkDsMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Object, Object> entry = iter.next();
                UnitOfWork unitOfWork = (UnitOfWork) entry.getValue();
                unitOfWork.close();
            }
        }
    }

    /**
     * Connections are released only when isRevokeConnection is true; with false, or with no stored
     * map, the call does nothing.
     */
    public static void closeAllConnections(boolean isRevokeConnection) {
        Map<Object,Object> connectionDsMap = ThreadVariableManager.getResource("connection_of_per_ds");
        if ( connectionDsMap != null && isRevokeConnection) {
            Iterator<Map.Entry<Object, Object>> iter = connectionDsMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Object, Object> entry = iter.next();
                ConnectionHolder conn = (ConnectionHolder) entry.getValue();
                DataSourceRepository.closeConnection(conn);
            }
        }
    }
}

/*
 * Bundles the DataSource, transaction factory and ORM config file name that
 * DALConfiguration.getOrmConfig hands to the unit-of-work factory loader; all three are fixed at
 * construction and exposed only through getters.
 */
package com.calmeto.g3.utils.dal.config;

import com.calmeto.g3.utils.dal.transaction.DALTransactionFactory;

import javax.sql.DataSource;

/**
 * 为各种ORM实现提供实例化或运行期间所需的元数据: DataSource, TransactionFactory以及ORM配置文件
 */
public class ORMConfig {
	private DataSource dataSource;
	private DALTransactionFactory transactionFactory;
	private String ormConfigFile;
	
	public ORMConfig(DataSource dataSource, DALTransactionFactory transactionFactory, String ormConfigFile) {
		this.dataSource = dataSource;
		this.transactionFactory = transactionFactory;
		this.ormConfigFile = ormConfigFile;
	}
	
	public DALTransactionFactory getTransactionFactory() {
		return transactionFactory;
	}

	public String getOrmConfigFile() {
		return ormConfigFile;
	}
	
	public DataSource getDataSource() {
		return dataSource;
	}
}

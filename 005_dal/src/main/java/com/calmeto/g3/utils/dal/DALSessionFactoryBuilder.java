/*
 * Turns an XML DAL configuration into a ready session factory. The createDALConfiguration
 * overloads only parse, and optionally attach a DataSource and transaction factory. The build
 * overloads also load the unit-of-work factory, initialise the shared thread pool with the
 * configured thread count and start the table rule keeper, then wrap the configuration in a
 * DefaultDALSessionFactory. A configuration made by createDALConfiguration can be adjusted and
 * then passed to build(DALConfiguration), which checks its required parts first.
 */
package com.calmeto.g3.utils.dal;

import com.calmeto.g3.utils.common.Resources;
import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.config.xml.XMLParser;
import com.calmeto.g3.utils.dal.config.xml.XMLParserFactory;
import com.calmeto.g3.utils.dal.exception.DALException;
import com.calmeto.g3.utils.dal.support.ThreadPoolManager;
import com.calmeto.g3.utils.dal.tableroute.TableRuleKeeper;
import com.calmeto.g3.utils.dal.transaction.DALTransactionFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.sql.DataSource;

public class DALSessionFactoryBuilder {
	/**
	 * 从classpath读入指定的配置文件并解析为DALConfiguration
	 */
	public DALConfiguration createDALConfiguration(String fileName) throws IOException {
		InputStream is = Resources.getResourceAsStream(fileName);
		return createDALConfiguration(is);
	}
	
	public DALConfiguration createDALConfiguration(InputStream is) {
		XMLParser parser = XMLParserFactory.getXMLParser("dalConfigFile");
		DALConfiguration dalConfig = new DALConfiguration();
		parser.parse(is, dalConfig);
		return dalConfig;
	}
	
	/**
	 * 解析配置后再设置传入的DataSource和TransactionFactory
	 */
	public DALConfiguration createDALConfiguration(InputStream is, DataSource dataSource, DALTransactionFactory transactionFactory) {
		// Parsing runs first, so the DataSource and transaction factory given here replace any the
		// parsed file may have set.
		DALConfiguration dalConfig = createDALConfiguration(is);
		dalConfig.setDataSource(dataSource);
		dalConfig.setTransactionFactory(transactionFactory);
		return dalConfig;
	}
	
	public DALSessionFactory build(InputStream is, DataSource dataSource, DALTransactionFactory transactionFactory) {
		XMLParser parser = XMLParserFactory.getXMLParser("dalConfigFile");
		DALConfiguration dalConfig = new DALConfiguration();
		// These are set before parsing and before loadUnitOfWorkFactory, which builds its ORM
		// config from this configuration's DataSource and transaction factory.
		dalConfig.setDataSource(dataSource);
		dalConfig.setTransactionFactory(transactionFactory);
		parser.parse(is, dalConfig);
		
		// 初始化ORM框架
		dalConfig.loadUnitOfWorkFactory();
		
		ThreadPoolManager.getInstance().init(dalConfig.getThreadCount());
		
		// 启动线程, 渐进地增量式维护表规则(如新添规则, 取消规则等)
		TableRuleKeeper tableRuleKeeper = TableRuleKeeper.getInstance(dalConfig.getTableRuleMaintainInterval());
		tableRuleKeeper.start(dalConfig.getTableRuleMap(), dalConfig.getSplitKeyDateRangeLimit());
		
		return new DefaultDALSessionFactory(dalConfig);
	}
	
	public DALSessionFactory build(DALConfiguration dalConfig) {
		// All three checks run before the unit-of-work factory is loaded, since loading reads the
		// DataSource and transaction factory from this configuration.
		if (dalConfig.getRouteRuleFile() == null) {
			throw new DALException("routeRuleFile is not parsed.");
		}
		if (dalConfig.getDataSource() == null) {
			throw new DALException("dataSource must not be null");
		}
		if (dalConfig.getTransactionFactory() == null) {
			throw new DALException("transactionFactory must not be null");
		}
		
		// An already loaded factory is reused, so building twice from one configuration does not
		// create a second one.
		if (dalConfig.getUnitOfWorkFactory() == null) {	
			// 初始化orm
			dalConfig.loadUnitOfWorkFactory();
		}
		
		ThreadPoolManager.getInstance().init(dalConfig.getThreadCount());
		
		// 启动线程, 渐进地增量式维护表规则(如新添规则, 取消规则等)
		TableRuleKeeper tableRuleKeeper = TableRuleKeeper.getInstance(dalConfig.getTableRuleMaintainInterval());
		tableRuleKeeper.start(dalConfig.getTableRuleMap(), dalConfig.getSplitKeyDateRangeLimit());
		
		return new DefaultDALSessionFactory(dalConfig);
	}
}

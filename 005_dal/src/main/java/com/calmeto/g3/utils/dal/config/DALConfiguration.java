/*
 * Holds the settings the DAL runs with: file names filled in by parsing, the DataSource and
 * transaction factory, tuning numbers for threads and rule maintenance, the interceptor chain, and
 * the table rules keyed by upper-cased name. The numeric and database-type setters ignore null, so
 * their defaults stay in place. The unit-of-work factory is built lazily by loadUnitOfWorkFactory.
 * That method needs unitOfWorkFactoryClass and uses the configured DataSource and transaction
 * factory, so those must be set first.
 */
package com.calmeto.g3.utils.dal.config;

import com.calmeto.g3.utils.dal.exception.FileParseException;
import com.calmeto.g3.utils.dal.exception.TableRuleParseException;
import com.calmeto.g3.utils.dal.interceptor.DALInterceptor;
import com.calmeto.g3.utils.dal.interceptor.InterceptorChain;
import com.calmeto.g3.utils.dal.tableroute.TableRule;
import com.calmeto.g3.utils.dal.transaction.DALTransactionFactory;
import com.calmeto.g3.utils.dal.unitofwork.ORMTypeIndicatorUnitOfWorkFactoryLoader;
import com.calmeto.g3.utils.dal.unitofwork.UnitOfWorkFactory;
import com.calmeto.g3.utils.dal.unitofwork.UnitOfWorkFactoryLoader;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class DALConfiguration {
	/**
	 * This is the default DataSource: getOrmConfig falls back to it when no other is passed, and
	 * build(DALConfiguration) requires it to be non-null.
	 */
	private DataSource dataSource;
	// 记录需要解析的配置文件
	private String routeRuleFile;
	private String functionFile;
	private String dataSourceFile;
	// 表规则, key为大写的tablerule名称
	private Map<String,TableRule> tableRuleMap = new HashMap<>();
	/**
	 * This class name is handed to ORMTypeIndicatorUnitOfWorkFactoryLoader; without it, loading
	 * the unit-of-work factory throws FileParseException.
	 */
	private String unitOfWorkFactoryClass;
	private String ormConfigFile; // ORM框架对应的配置文件
	private String dataBaseType = "db2"; // 数据库类型, 默认值db2
	private UnitOfWorkFactory unitOfWorkFactory; // 负责实例化各类ORM运作时所需的client对象
	private InterceptorChain interceptorChain = new InterceptorChain(); // 拦截器链
	private DALTransactionFactory transactionFactory;
	/**
	 * The builder passes this value, together with the rule map, to the table rule keeper when a
	 * factory is built.
	 */
	private Integer splitKeyDateRangeLimit = new Integer(2); // dateRange类型splitkey规则的范围阈值, 默认值是2
	private Integer concurrentThreshold = new Integer(5); // 并发执行的阈值, 默认值5
	/**
	 * The default is computed once per configuration instance; with 4 available processors it is
	 * 5.
	 */
	private Integer threadCount = Runtime.getRuntime().availableProcessors() + 1; // 默认线程数是CPU数加1
	private Long threadTimeout = new Long(10000); // ThreadPoolManager中业务线程获取service线程返回结果集合的超时值
	/**
	 * TableRuleKeeper.getInstance receives this value when a factory is built; 60000 matches the
	 * stated one-minute default, which makes the unit milliseconds.
	 */
	private Long tableRuleMaintainInterval = new Long(60000); // 维护表规则的守护线程的扫描时间间隔, 默认每分钟
	
	// getter and setter
	public Long getTableRuleMaintainInterval() {
		return tableRuleMaintainInterval;
	}
	public void setTableRuleMaintainInterval(Long tableRuleMaintainInterval) {
		// Null is ignored here, in the other numeric setters and in setDataBaseType, so passing
		// null keeps the default; setDataSource, setTransactionFactory and the file setters do
		// store null.
		if (tableRuleMaintainInterval != null) {
			this.tableRuleMaintainInterval = tableRuleMaintainInterval;
		}
	}
	public Long getThreadTimeout() {
		return threadTimeout;
	}
	public void setThreadTimeout(Long threadTimeout) {
		if (threadTimeout != null) {
			this.threadTimeout = threadTimeout;
		}
	}
	public Integer getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(Integer threadCount) {
		if (threadCount != null) {
			this.threadCount = threadCount;
		}
	}
	
	public Integer getConcurrentThreshold() {
		return concurrentThreshold;
	}
	public void setConcurrentThreshold(Integer concurrentThreshold) {
		if (concurrentThreshold != null) {
			this.concurrentThreshold = concurrentThreshold;
		}
	}
	public Integer getSplitKeyDateRangeLimit() {
		return splitKeyDateRangeLimit;
	}
	public void setSplitKeyDateRangeLimit(Integer splitKeyDateRangeLimit) {
		if (splitKeyDateRangeLimit != null) {
			this.splitKeyDateRangeLimit = splitKeyDateRangeLimit;
		}
	}
	public InterceptorChain getInterceptorChain() {
		return interceptorChain;
	}
	public DALTransactionFactory getTransactionFactory() {
		return transactionFactory;
	}
	public void setTransactionFactory(DALTransactionFactory transactionFactory) {
		this.transactionFactory = transactionFactory;
	}
	
	public String getOrmConfigFile() {
		return ormConfigFile;
	}
	public void setOrmConfigFile(String ormConfigFile) {
		this.ormConfigFile = ormConfigFile;
	}
	
	public DataSource getDataSource() {
		return dataSource;
	}
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	public String getRouteRuleFile() {
		return routeRuleFile;
	}
	public void setRouteRuleFile(String routeRuleFile) {
		this.routeRuleFile = routeRuleFile;
	}
	public String getFunctionFile() {
		return functionFile;
	}
	public void setFunctionFile(String functionFile) {
		this.functionFile = functionFile;
	}
	public String getDataSourceFile() {
		return dataSourceFile;
	}
	public void setDataSourceFile(String dataSourceFile) {
		this.dataSourceFile = dataSourceFile;
	}
	
	public ORMConfig getOrmConfig(DataSource dSource) {
		// A non-null argument overrides the configured DataSource for this ORMConfig only; the
		// transaction factory and ORM file name always come from this configuration.
		DataSource ds = dataSource;
		if (dSource != null) {
			ds = dSource;
		}
		return new ORMConfig(ds, transactionFactory, ormConfigFile);
	}
	
	public String getDataBaseType() {
		return dataBaseType;
	}
	public void setDataBaseType(String dataBaseType) {
		if (dataBaseType != null) {
			this.dataBaseType = dataBaseType;
		}
	}
	
	// 仅在尚未加载时, 通过unitOfWorkFactoryClass加载UnitOfWorkFactory
	public void loadUnitOfWorkFactory() {
		// Only the first call loads; later calls keep the existing factory even if
		// unitOfWorkFactoryClass has changed since.
		if (unitOfWorkFactory == null) {
			unitOfWorkFactory = getUnitOfWorkFactoryLoader().load(getOrmConfig(null));
		}
	}
	public UnitOfWorkFactory getUnitOfWorkFactory() {
		return unitOfWorkFactory;
	}
	public String getUnitOfWorkFactoryClass() {
		return unitOfWorkFactoryClass;
	}
	public void setUnitOfWorkFactoryClass(String unitOfWorkFactoryClass) {
		this.unitOfWorkFactoryClass = unitOfWorkFactoryClass;
	}
	/**
	 * This method is package-private, and each call creates a new loader for the current class
	 * name.
	 */
	UnitOfWorkFactoryLoader getUnitOfWorkFactoryLoader() {
		if (getUnitOfWorkFactoryClass() == null) {
			throw new FileParseException("unitOfWorkFactoryClass item must be configed.");
		}
		return new ORMTypeIndicatorUnitOfWorkFactoryLoader(getUnitOfWorkFactoryClass());
	}
	
	// 添加tableRule
	public void addTableRule(TableRule tableRule) {
		// Names are compared upper-cased, so rules named order and ORDER collide: the second one
		// throws TableRuleParseException and the first stays in place.
		if (!tableRuleMap.containsKey(tableRule.getName().toUpperCase())) {
			tableRuleMap.put(tableRule.getName().toUpperCase(), tableRule);
		} else {
			throw new TableRuleParseException("tableRule can not be dulplicated. [tableRule: " + tableRule.getWholeTableRuleName() + " ]");
		}
	}
	
	// 按表名(不区分大小写)查找表规则, schema参数未使用
	public TableRule getTableRule(String schema, String tableName) {
		// Lookup upper-cases the name to match the keys stored by addTableRule, and a null name
		// returns null.
		if (tableName == null) {
			return null;
		}
		
		return tableRuleMap.get(tableName.toUpperCase());
	}
	
	public void addInterceptor(DALInterceptor interceptor) {
		interceptorChain.addInterceptor(interceptor);
	}
	public Map<String, TableRule> getTableRuleMap() {
		return tableRuleMap;
	}
	public void setTableRuleMap(Map<String, TableRule> tableRuleMap) {
		// The given map replaces the current one without its keys being upper-cased, so
		// getTableRule only finds entries whose keys are already upper case.
		this.tableRuleMap = tableRuleMap;
	}
	public void setInterceptorChain(InterceptorChain interceptorChain) {
		this.interceptorChain = interceptorChain;
	}
}

/*
 * Shared string constants for the DAL: configuration key names, thread and paging settings, and
 * the statement type names that DALSessionRequest compares against its type.
 */
package com.calmeto.g3.utils.dal.support;

/**
 * 全局常量定义
 * 
 */
public interface DALConstants {

	/**
	 * Each configuration constant's value is the key string itself.
	 */
	String DAL_CONFIG_FILE = "dalConfigFile";
	String CONFIG_LOCATION = "configLocation";
	String ORM_CONFIG_FILE = "ormConfigFile";
	String UNIT_OF_WORK_FACTORY_CLASS = "unitOfWorkFactoryClass";
	String ROUTE_RULE_FILE = "routeRuleFile";
	String FUNCTION_FILE = "functionFile";
	String DATASOURCE_FILE = "dataSourceFile";

	/* dal.properties相关配置 */
	String SPLIT_KEY_DATE_RANGE_LIMIT = "splitKey.dateRange.limit";
	String TABLE_RULE_MAINTAIN_INTERVAL = "tableRule.maintain.interval";
	String CONCURRENT_THRESHOLD = "concurrent.threshold";
	String THREAD_COUNT = "thread.count";
	String THREAD_TIMEOUT = "thread.timeout";

	/* function相关配置 */
	String EXPRESSION_FUNCTION = "expressionFunctions";
	String SQL_FUNCTION = "sqlFunctions";

	/* sql相关配置 */
	String DB_TYPE_KEY = "dbType";

	/* 日期区间 */
	String DATE_RANGE = "date_range";
	/* 日期区间为月的 */
	String DATE_RANGE_MONTH = "month";

	String DEFAULT_DB_TYPE = "db2";

	/**
	 * DALSessionRequest treats INSERT, UPDATE and DELETE as imperative statements and PAGING as a
	 * paging query. It matches them ignoring case and after trimming the request type.
	 */
	String INSERT_STATEMENT = "insert";

	String UPDATE_STATEMENT = "update";

	String DELETE_STATEMENT = "delete";

	String GET_STATEMENT = "get";

	String GET_ALL_STATEMENT = "getAll";

	String PAGING = "paging";

	String COUNT = "count";

	/** 用于单表规则定位标示 */
	String LOCATE_INDICATOR = "locate";

	/** 当前查询结果集数量 */
	String CURRENT_COUNT = "current_count";

	/** 每个数据源一个uow */
	String UNIT_OF_WORK_PER_DS = "unit_of_work_per_ds";

	/** 每个数据源一个connection */
	String CONNECTION_OF_PER_DS = "connection_of_per_ds";

	/** 是否继续循环sql语句的执行 */
	String STOP_FLAG = "stop";
}

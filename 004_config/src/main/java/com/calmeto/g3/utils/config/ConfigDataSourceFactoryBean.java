/*
 * Spring factory for a DataSource that picks its name like ConfigDataSource: the dataSource key of
 * runtimecfg/yeepay-config.properties, or CONFIGDS when that key is empty. Only the name is set
 * here; building the pool is left to the parent DataSourceFactoryBean.
 */
package com.calmeto.g3.utils.config;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.datasource.DataSourceFactoryBean;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.util.Map;

/**
 * Pooling DataSource factory
 * 
 */
public class ConfigDataSourceFactoryBean extends DataSourceFactoryBean {

	private static final Logger logger = LoggerFactory.getLogger(ConfigDataSourceFactoryBean.class);

	private static final String DEFAULT_DATASOURCE = "CONFIGDS";

	public ConfigDataSourceFactoryBean() {
		Map<String, String> props = CommonUtils.loadProps("runtimecfg/yeepay-config.properties");
		logger.info("loadProps : " + props);
		String dataSourceName = props.get("dataSource");
		if (CheckUtils.isEmpty(dataSourceName)) {
			dataSourceName = DEFAULT_DATASOURCE;
		}
		super.setName(dataSourceName);
	}

}

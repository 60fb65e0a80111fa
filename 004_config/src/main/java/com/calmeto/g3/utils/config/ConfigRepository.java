/*
 * Contract for a configuration store: lifecycle through init, refresh and destory, loading by
 * group or all at once, lookup of single entries or groups, and listeners or callbacks told of
 * changes.
 */
package com.calmeto.g3.utils.config;

import com.calmeto.g3.utils.config.callback.ConfigCallback;

/**
 * 配置中心
 */
public interface ConfigRepository {

	/**
	 * 初始化
	 */
	void init();

	/**
	 * 销毁
	 */
	void destory();

	/**
	 * 刷新
	 */
	void refresh();

	/**
	 * 加载配置
	 */
	void loadConfig(String... groupName);

	/**
	 * 加载全部配置
	 */
	void loadAllConfig();

	ConfigParam getConfig(String groupName, String configName);

	ConfigParamGroup getConfigGroup(String groupName);

	/**
	 * 设置更新监听器
	 */
	void addListener(ConfigNotifyListener listener);
	
	<T> void watch(String groupName, String configName, ConfigCallback<T> callback);

}

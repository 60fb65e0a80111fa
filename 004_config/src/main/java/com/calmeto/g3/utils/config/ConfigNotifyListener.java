/*
 * Callback that receives updated configurations as a map of maps.
 */
package com.calmeto.g3.utils.config;

import java.util.Map;

/**
 * 配置更新监听类
 */
public interface ConfigNotifyListener {

	void notifyConfig(Map<String, Map<String, Object>> updatedConfigs);
}

package com.calmeto.g3.utils.config;

/**
 * 配置工具类: 通过 ConfigRepositoryFacatory 选定的当前配置仓库取配置, init() / initialized() 继承自它
 */
public class ConfigurationUtils extends ConfigRepositoryFacatory {

	/**
	 * 设置更新监听器
	 */
	public static void addListener(ConfigNotifyListener listener) {
		currentConfigRepository.addListener(listener);
	}

	/**
	 * 获取配置组, 当前仓库中没有该组时可能返回 null
	 */
	public static ConfigParamGroup getConfigParamGroup(String type) {
		return currentConfigRepository.getConfigGroup(type);
	}
}

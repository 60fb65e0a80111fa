/*
 * Reads a map-valued entry from the system configuration group and returns a fallback map when the
 * group, entry or value is missing or not usable. A string value starting with '@' is followed as
 * a pointer to another key in the same group. The public method supplies a new empty HashMap as
 * the fallback and hands off to the private recursive lookup.
 */
package com.calmeto.g3.utils.rmi.utils;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.config.ConfigParam;
import com.calmeto.g3.utils.config.ConfigParamGroup;
import com.calmeto.g3.utils.config.ConfigurationUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>标题: 配置工具类</p>
 */
public class ConfigUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigUtils.class);

    /**
     * Name of the configuration group that every lookup here reads from.
     */
    public static final String CONFIG_TYPE_SYSTEM = "config_type_sys";

    public static Map<String, String> getSysConfigMap(String configKey) {
        LOGGER.debug("从统一配置获取数据字典, configKey:{}", configKey);
        return getSysConfigMap(configKey, new HashMap<String, String>());
    }

    /**
     * 说明：获取系统配置 数据字典；以 '@' 开头的值指向另一个配置键
     */
    private static Map<String, String> getSysConfigMap(String configKey, Object defaultValue) {
        LOGGER.debug("从统一配置获取数据字典, configKey:{}, defaultValue:{}", configKey, defaultValue);
        ConfigParamGroup configParamGroup = ConfigurationUtils.getConfigParamGroup(CONFIG_TYPE_SYSTEM);
        if (configParamGroup != null) {
            ConfigParam configParam = configParamGroup.getConfig(configKey);
            if (configParam != null && configParam.getValue() != null) {
                Object value = configParam.getValue();
                if (value instanceof Map) {
                    return (Map<String, String>) value;
                } else if (value instanceof String) {
                    String key = (String) value;
                    // For example, the value "@colors" restarts the lookup with key "colors"; a
                    // string without a leading '@' falls through to the default.
                    if (key.indexOf('@') == 0) {
                        return getSysConfigMap(key.substring(1, key.length()), defaultValue);
                    }
                }
            }
        }
        // The default is also returned for a value that is neither a Map nor a String.
        return (Map<String, String>) defaultValue;
    }
}

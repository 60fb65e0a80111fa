/*
 * Holds the ZooKeeper connection settings that ZookeeperFactory reads. The defaults are overridden
 * once, when the class loads, from runtimecfg/configZookeeper.properties, or from
 * config-util-conf/zkConfig.properties if the first file cannot be loaded.
 */
package com.calmeto.g3.utils.config.zookeeper;

import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.util.Map;

/**
 * zookeeper 相关配置的加载问题
 *
 */
public class ZookeeperConfig {

    private static Logger logger = LoggerFactory.getLogger(ZookeeperConfig.class);

    static String zkServers = "zookeeper.example:2181";
    /**
     * sessionTimeout and connectionTimeout are milliseconds, passed to sessionTimeoutMs and
     * connectionTimeoutMs.
     */
    static Integer sessionTimeout = 30000;
    static Integer connectionTimeout = 5000;
    static Integer retryTimes = 3;
    /**
     * retrySleepTime is the base sleep of ExponentialBackoffRetry, and retryTimes is its retry
     * limit.
     */
    static Integer retrySleepTime = 3000;
    //zookeeper 根节点
    public static String rootPath = "Configuraton";

    static {
        Map<String, String> zkConfig = null;
        try {
            try {
                zkConfig = CommonUtils.loadProps("runtimecfg/configZookeeper.properties");
            } catch (Exception e) {
                // An exception here reaches the outer catch, and all defaults are kept.
                zkConfig = CommonUtils.loadProps("config-util-conf/zkConfig.properties");
            }
            if (zkConfig != null) {
                String value = null;
                // Only non-empty values override a default. A non-numeric number throws, so keys
                // checked after it keep their defaults; a bad sessionTimeout, for example, leaves
                // the three later settings unread. rootPath is never read from the file.
                if (StringUtils.isNotEmpty(value = zkConfig.get("zkServers"))) {
                    zkServers = zkConfig.get("zkServers");
                }
                if (StringUtils.isNotEmpty(value = zkConfig.get("sessionTimeout"))) {
                    sessionTimeout = Integer.parseInt(value);
                }
                if (StringUtils.isNotEmpty(value = zkConfig.get("connectionTimeout"))) {
                    connectionTimeout = Integer.parseInt(value);
                }
                if (StringUtils.isNotEmpty(value = zkConfig.get("retryTimes"))) {
                    retryTimes = Integer.parseInt(value);
                }
                if (StringUtils.isNotEmpty(value = zkConfig.get("retrySleepTime"))) {
                    retrySleepTime = Integer.parseInt(value);
                }
            }
        } catch (Exception e) {
            logger.warn("loadProps zkConfig.properties error",e);
        }
    }

}

/*
 * Keeps configuration entries pushed from a registry, grouped by domain and then by key, and
 * notifies listeners when entries appear, change or disappear. refresh treats each URL list as the
 * full current state of the domains it mentions. It stores changed entries and fires change
 * events, then deletes the keys that were not reported and fires delete events for them. Lookups
 * try the current application's domain first and fall back to the "commoncfg" domain. The listener
 * map is static and shared by every instance, while the stored configs belong to one instance.
 */
package com.calmeto.g3.utils.soa.config;

import com.alibaba.dubbo.common.URL;
import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.config.model.Config;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用于存放配置信息仓库
 *
 */
public class SoaConfigurationRepository {
    private static final Logger logger = LoggerFactory
            .getLogger(SoaConfigurationRepository.class);
    //存放配置_的事件监听器
    private static final Map<String, List<SoaConfigChangeListener>> listeners = new HashMap<String, List<SoaConfigChangeListener>>();

    /**存放配置_的存储类（targetAppName, <key, value>）*/
    private Map<String, Map<String, Config>> configRepository = new ConcurrentHashMap<String, Map<String, Config>>();

    public SoaConfigurationRepository() {
    }

    /**
     * Null or empty input returns before the delete pass, so an empty push never clears stored
     * entries.
     */
    public synchronized void refresh(List<URL> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }

        // Per domain, every key seen in this push, including the placeholder key, so the second
        // pass can tell which stored keys vanished.
        Map<String, List<String>> notifiedKeysByDomain = new ConcurrentHashMap<String, List<String>>();
        for (URL url : urls) {
            // URLs whose protocol is not config are ignored and count as neither seen nor deleted.
            if (!"config".equalsIgnoreCase(url.getProtocol())) {
                continue;
            }
            try {
                Config config = new Config(url);
                String domain = config.getDomain();

                if (notifiedKeysByDomain.get(domain) == null) {
                    notifiedKeysByDomain.put(domain, new ArrayList<String>());
                }

                if (configRepository.get(domain) == null) {
                    configRepository.put(domain,
                            new ConcurrentHashMap<String, Config>());
                }
                // The placeholder entry registered by SoaConfigurationUtils is recorded as seen
                // but is never stored or announced.
                if(!StringUtils.equals(url.getParameter("_key"),"soa.config.dummy.key")) {
                    Object oldConfig = configRepository.get(domain).get(config.getKey());
                    // Config.equals compares only value strings, so a push that changes just the
                    // enabled flag or name fires nothing and keeps the old object; listeners run
                    // before the put and still see the old entry through lookups.
                    if (!config.equals(oldConfig)) {
                        fireConfigChangeEvent(config);
                        configRepository.get(domain).put(config.getKey(), config);
                    }
                }
                notifiedKeysByDomain.get(domain).add(config.getKey());
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

        // 删除已经从服务器端删除的配置信息
        for (String domain : notifiedKeysByDomain.keySet()) {
            List<String> notifiedKeys = notifiedKeysByDomain.get(domain);
            Map<String, Config> appConfigs = configRepository.get(domain);
            if (notifiedKeys == null || appConfigs == null) {
                continue;
            }
            // Reached only when every URL for this domain failed after its list was created; all
            // stored entries of the domain are then deleted.
            if (notifiedKeys.isEmpty()) {
                // all the config is deleted
                for (Config config : appConfigs.values()) {
                    fireConfigDeleteEvent(config);
                }
                appConfigs.clear();
            } else {
                // Iterates a copy of the keys while removing. Example: stored {a, b, c} and a push
                // reporting a plus the placeholder sends null to the listeners of b and c and
                // removes both. Domains absent from the push are untouched.
                List<String> keys = new ArrayList<String>();
                keys.addAll(appConfigs.keySet());
                for (String key : keys) {
                    if (!notifiedKeys.contains(key)) {
                        fireConfigDeleteEvent(appConfigs.get(key));
                        appConfigs.remove(key);
                    }
                }
            }
        }

        notifiedKeysByDomain.clear();
    }

    /**
     * A blank application name yields null from the app lookup and goes straight to commoncfg;
     * null when neither domain has the key.
     */
    public Config getConfigObject(String key) {
        String application = ApplicationContextHelper.getAppName();
        Config config = getConfigObject(key, application);
        if (config == null) {
            // app cfg not found, use common cfg
            return getCommonConfig(key);
        } else {
            return config;
        }
    }

    public Config getConfigObject(String key, String application) {
        if (StringUtils.isBlank(key) || StringUtils.isBlank(application)) {
            return null;
        }
        Map<String, Config> configs = configRepository.get(application);
        if (configs != null && configs.containsKey(key)) {
            return configs.get(key);
        } else {
            return null;
        }
    }

    public Config getCommonConfig(String key) {
        if (StringUtils.isBlank(key)) {
            return null;
        }
        Map<String, Config> configs = configRepository
                .get("commoncfg");
        if (configs != null) {
            return configs.get(key);
        } else {
            return null;
        }
    }

    /**
     * A disabled or null-valued app entry returns the default without falling through to the
     * common entry.
     */
    public Object getConfig(String key, Object defaultValue) {
        Config config = getConfigObject(key);
        if (config != null && config.getValue() != null && config.isEnabled()) {
            return config.getValue();
        } else {
            // 默认配置按照传入的
            return defaultValue;
        }
    }

    /**
     * Flattens all domains into a new list in map iteration order.
     */
    public List<Config> getAllConfig() {
        List<Config> configs = new ArrayList<Config>();
        for (Map<String, Config> appConfigs : configRepository.values()) {
            configs.addAll(appConfigs.values());
        }
        return configs;
    }

    /**
     * 配置新增或变更时，以新值通知该配置的所有监听器。
     *
     * @param config
     */
    private void fireConfigChangeEvent(Config config) {
        // Builds the listener key in the same domain.key form that addConfigChangeListener uses.
        String listenerKey = config.getDomain() + "." + config.getKey();
        List<SoaConfigChangeListener> group = listeners.get(listenerKey);
        if (group != null) {
            for (SoaConfigChangeListener listener : group) {
                listener.notify(config.getValue());
            }
        }
    }

    /**
     * 配置被删除时，以null通知该配置的所有监听器。
     *
     * @param config
     */
    private void fireConfigDeleteEvent(Config config) {
        String listenerKey = config.getDomain() + "." + config.getKey();
        List<SoaConfigChangeListener> group = listeners.get(listenerKey);
        if (group != null) {
            for (SoaConfigChangeListener listener : group) {
                listener.notify(null);
            }
        }
    }

    /**
     * A blank appName files the listener under commoncfg. Duplicates are not filtered, so a
     * listener added twice is notified twice.
     */
    public void addConfigChangeListener(String appName, String key,
                                        SoaConfigChangeListener listener) {
        CheckUtils.notEmpty(key, "key");
        CheckUtils.notEmpty(listener, "valueListener");

        if (StringUtils.isBlank(appName)) {
            appName = "commoncfg";
        }
        String listenerKey = appName + "." + key;
        List<SoaConfigChangeListener> group = listeners.get(listenerKey);
        if (group == null) {
            group = new ArrayList<SoaConfigChangeListener>();
            listeners.put(listenerKey, group);
        }
        group.add(listener);
    }


}

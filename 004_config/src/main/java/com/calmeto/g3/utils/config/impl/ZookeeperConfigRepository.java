/*
 * Keeps an in-memory map of configuration values read from ZooKeeper and keeps it in step with
 * remote changes. The map goes from type to key to value. init reads a local properties file and
 * loads the types it names, or loads without a type list. It then watches the root node. Values
 * from the own namespace are laid over those of the "default" namespace. Writers hold the write
 * lock, and the views returned to readers share the read lock and the live map. configVersion
 * records the root node's version, so refreshConfig reloads only when that version has moved.
 */
package com.calmeto.g3.utils.config.impl;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.config.ConfigNotifyListener;
import com.calmeto.g3.utils.config.ConfigParam;
import com.calmeto.g3.utils.config.ConfigParamGroup;
import com.calmeto.g3.utils.config.ConfigRepository;
import com.calmeto.g3.utils.config.aspect.ConfigHandler;
import com.calmeto.g3.utils.config.callback.ConfigCallback;
import com.calmeto.g3.utils.config.entity.Config;
import com.calmeto.g3.utils.config.utils.ConfigUtil;
import com.calmeto.g3.utils.config.zookeeper.ZkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.zookeeper.data.Stat;
import org.dom4j.DocumentException;

public class ZookeeperConfigRepository implements ConfigRepository {

    private static Logger logger = LoggerFactory.getLogger(ZookeeperConfigRepository.class);

    /**
     * Maps type to key to value. Every write holds writeLock, and listeners receive this same live
     * map rather than a copy.
     */
    private final Map<String, Map<String, Object>> configParams = new HashMap<>();
    /**
     * Empty means init loaded without a type list, and refreshConfig then reloads through
     * loadAllConfig instead of loadConfig.
     */
    private String[] loadTypes = new String[0];

    /**
     * Holds the root node version at the last full load, plus one for each change the root watch
     * stored locally.
     */
    private AtomicInteger configVersion = new AtomicInteger(0);
    private String configNamespace = DEFAULT_NAMESPACE;
    private static final String DEFAULT_NAMESPACE = "default";
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private Lock readLock = lock.readLock();
    private Lock writeLock = lock.writeLock();
    private final List<ConfigNotifyListener> notifyList = new ArrayList<ConfigNotifyListener>();
    /**
     * Given in milliseconds, so 600000 is ten minutes. The "refresh" property overrides it.
     */
    private long refreshPeriod = 600000L;
    /**
     * Set only after init has finished, so an init that throws can be run again.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);


    /**
     * A holder class, so the instance is created on the first getInstance call with the JVM's
     * class-initialisation guarantees.
     */
    private static class LazyHolder {
        private static final ZookeeperConfigRepository zkConfigRepository = new ZookeeperConfigRepository();
    }

    public static final ZookeeperConfigRepository getInstance() {
        return LazyHolder.zkConfigRepository;
    }

    @Override
    public void init() {
        if (initialized.get()) {
            return;
        }
        logger.info("init ZookeeperConfigRepository start");
        // Only namespace, refresh and the key spelled "loadTyes" are read from this file.
        Map<String, String> props = CommonUtils.loadProps("runtimecfg/yeepay-config.properties");
        logger.info("loadProps : " + props);
        String namespace = props.get("namespace");
        if (!CheckUtils.isEmpty(namespace)) {
            this.configNamespace = namespace;
        }
        String refresh = props.get("refresh");
        // A non-numeric value makes parseLong throw, and init stops before anything is loaded.
        if (refresh != null) {
            this.refreshPeriod = Long.parseLong(refresh);
        }
        String types = props.get("loadTyes");
        if (CheckUtils.isEmpty(types)) {
            long startTime = System.currentTimeMillis();
            loadAllConfig();
            long endTime = System.currentTimeMillis();
            logger.info("init loadAllConfig use time: {}ms", (endTime - startTime));
        } else {
            // The string is split only on commas, without trimming, so "db,cache" gives the types
            // "db" and "cache".
            this.loadTypes = types.split(",");
            loadConfig(loadTypes);
        }
        // Registered after the first load, so changes that come later are compared against the
        // version that load set.
        defaultWatch();
        initialized.set(true);
        logger.info("init ZookeeperConfigRepository success, from local configNamespace:" + this.configNamespace + " refreshPeriod:" + this.refreshPeriod + " loadTypes:" + types);
    }

    /**
     * Reloads only the given types, which must be non-empty. Types not named keep their map but
     * lose its entries, because every existing map is cleared before the new ones are put in.
     */
    @Override
    public void loadConfig(String... types) {
        logger.info("loadConfig" + types);
        CheckUtils.notEmpty(types, "loadTypes");
        for (String type : types) {
            CheckUtils.notEmpty(type, "loadType");
        }

        // The ZooKeeper read happens before the write lock is taken, so readers are blocked only
        // while the maps are swapped.
        Map<String, Map<String, Object>> loadParams = doReadByType(types);

        writeLock.lock();
        try {
            for (Map<String, Object> value : configParams.values()) {
                value.clear();
            }
            // A map read for a type replaces the cleared map for that type.
            configParams.putAll(loadParams);
            initVersion();
        } finally {
            writeLock.unlock();
        }

        // Listeners run outside the lock, in the order they were added, and get the live map.
        for (ConfigNotifyListener listener : notifyList) {
            listener.notifyConfig(configParams);
        }
    }

    /**
     * Reads the own namespace. If that is not "default", it also reads "default" and lays the own
     * values over it key by key. For example, default {db:{url:a, pool:5}} and own {db:{url:b}}
     * give {db:{url:b, pool:5}}.
     */
    private Map<String, Map<String, Object>> doReadByType(String... types) {
        logger.info("doReadByType start ,current time", System.currentTimeMillis());
        CheckUtils.valueIsNull(this.configNamespace, "namespace");
        Map<String, Map<String, Object>> cfgs = ZkUtils.getConfig(this.configNamespace, types);
        if (cfgs == null) {
            cfgs = new HashMap<String, Map<String, Object>>();
        }
        // When the namespace is "default", one read is enough and no merge is needed.
        if (!DEFAULT_NAMESPACE.equals(configNamespace)) {
            logger.info("doReadByType start ,current time", System.currentTimeMillis());
            Map<String, Map<String, Object>> defaultcfgs = ZkUtils.getConfig(DEFAULT_NAMESPACE, types);
            if (defaultcfgs == null) {
                return cfgs;
            }
            // A type found only in the own namespace is added whole. For a shared type, own keys
            // replace default keys of the same name.
            for (String key : cfgs.keySet()) {
                Map<String, Object> defaultcfg = defaultcfgs.get(key);
                Map<String, Object> cfg = cfgs.get(key);
                if (defaultcfg == null) {
                    defaultcfgs.put(key, cfg);
                } else {
                    defaultcfg.putAll(cfg);
                }
            }
            // The merged result is the default map, changed in place.
            return defaultcfgs;
        }
        return cfgs;
    }

    // Applies root node changes of the own namespace, or of the default namespace when no own entry exists
    private void defaultWatch() {
        // One callback handles every change under the root node.
        ZkUtils.NodeWatch("/", new ConfigCallback<ConfigHandler>() {

            private void changeHandle(ConfigHandler configHandler) {
                Config config = configHandler.getConfig();
                Stat rootStat = ZkUtils.getStat("/");
                // An equal version means the local map already matches the root, for example right
                // after a reload set it through initVersion, so the event is skipped.
                if (configVersion.get() == rootStat.getVersion()) {
                    return;
                }
                switch (configHandler.getOperationType()) {
                    case ADD:
                    case UPDATE:
                        try {
                            writeLock.lock();
                            Object configValue = null;
                            try {
                                logger.debug("watch config change,config key:{}", config.getConfigKey());
                                // The value is stored as an XML string and turned into an object
                                // by its declared value type and data type.
                                configValue = ConfigUtil.XmlStrToObject(config.getValueType(), config.getValueDataType(), config.getValue());
                                // A value that parses to null is not stored, and the version is
                                // left as it was.
                                if (configValue != null) {
                                    // A type not loaded yet gets its map here.
                                    configParams.computeIfAbsent(config.getType(), k -> new HashMap<String, Object>())
                                            .put(config.getConfigKey(), configValue);
                                    configVersion.incrementAndGet();
                                }
                            } catch (DocumentException e) {
                                logger.error("watch config UPDATE error", e);
                            }
                        } finally {
                            writeLock.unlock();
                        }
                        break;
                    case DELETE:
                        try {
                            writeLock.lock();
                            // A type not loaded locally has nothing to remove.
                            if (configParams.containsKey(config.getType())) {
                                configParams.get(config.getType()).remove(config.getConfigKey());
                            }
                            // A delete bumps the version even when the type was not loaded.
                            configVersion.incrementAndGet();
                        } finally {
                            writeLock.unlock();
                        }
                        break;
                }
                // Listeners are notified even when nothing was stored.
                for (ConfigNotifyListener listener : notifyList) {
                    listener.notifyConfig(configParams);
                }
            }

            // Changes in the own namespace always apply. A change in "default" applies only when
            // the own namespace has no node at the same type and key, so own overrides are never
            // replaced by default values.
            @Override
            public void run(ConfigHandler configHandler) {
                if (configHandler == null) {
                    return;
                }
                Config config = configHandler.getConfig();
                if (configNamespace.equals(config.getNamespace())) {
                    changeHandle(configHandler);
                }
                if (DEFAULT_NAMESPACE.equals(config.getNamespace())) {
                    boolean isNull = ZkUtils.getStat(
                            ZkUtils.makeConfigPath(configNamespace, config.getType(), config.getConfigKey())) == null;
                    if (isNull) {
                        changeHandle(configHandler);
                    }
                }
            }
        });
    }

    /**
     * Takes the root node's version as the local version. When the root stat is null, the previous
     * version is kept.
     */
    private void initVersion() {
        Stat rootStat = ZkUtils.getStat("/");
        if (rootStat != null) {
            configVersion.getAndSet(rootStat.getVersion());
        }
    }

    /**
     * Compares the local version with the root node version and reloads on any difference. The
     * reload uses the configured types, or loadAllConfig when none were given.
     */
    public void refreshConfig() {
        logger.debug("ZookeeperConfigRepository refreshConfig start......，Thread id:{}", Thread.currentThread().getId());
        Stat rootStat = ZkUtils.getStat("/");
        // A missing root stat only logs a warning, and the local map stays unchanged.
        if (rootStat == null) {
            logger.warn("获取无法获取统一配置根节点数据状态，请检查Zookeeper是否连接");
            return;
        }
        if (configVersion.get() != rootStat.getVersion()) {
            logger.info("检查到本地配置[{}]版本与远程[{}]不一致，开始同步统一配置", configVersion, rootStat.getVersion());
            // A loadConfig reload notifies listeners, but a loadAllConfig reload does not.
            if (loadTypes.length != 0) {
                loadConfig(this.loadTypes);
            } else {
                loadAllConfig();
            }
        }
    }

    @Deprecated
    private void startRefreshDaemon() {
        Thread refreshDaemon = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Sleeps before the first check, so the first refresh comes one period
                        // after start.
                        Thread.sleep(refreshPeriod);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop and the thread.
                        return;
                    }
                    try {
                        refreshConfig();
                    } catch (Exception e) {
                        logger.warn("refreshConfig fail:" + e.getMessage(), e);
                    }
                }
            }
        });
        // The thread is a daemon, so it does not keep the JVM alive.
        refreshDaemon.setDaemon(true);
        refreshDaemon.start();
    }


    /**
     * Unlike loadConfig, this drops every type, so types missing from the new read disappear.
     * Inner maps are cleared first, so anything still holding an old inner map sees it empty. No
     * listeners are notified here.
     */
    @Override
    public void loadAllConfig() {
        Map<String, Map<String, Object>> loadParams = doReadByType();

        writeLock.lock();
        try {
            for (Map<String, Object> value : configParams.values()) {
                value.clear();
            }
            configParams.clear();
            configParams.putAll(loadParams);
            initVersion();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The returned group reads the shared map under readLock, so later loads and watch updates
     * show through it.
     */
    @Override
    public ConfigParamGroup getConfigGroup(String configType) {
        CheckUtils.notEmpty(configType, "configType");
        return new DefaultConfigParamGroup(configType, readLock, configParams);
    }

    /**
     * The type and key are only checked for emptiness here. Whether the value exists is decided
     * when the returned parameter reads the map.
     */
    @Override
    public ConfigParam<?> getConfig(String configType, String configKey) {
        CheckUtils.notEmpty(configKey, "configKey");
        CheckUtils.notEmpty(configType, "configType");
        return new DefaultConfigParam<Object>(configType, configKey, readLock, configParams);
    }

    /**
     * Watches a single key in the own namespace only. The change is applied to the local map, and
     * then the callback runs. The version and the listeners are not touched.
     */
    @Override
    public <T> void watch(String type, String key, final ConfigCallback<T> callback) {
        ZkUtils.watch(new ZkUtils.Watcher<T>(configNamespace, type, key) {
            @Override
            public void process(ZkUtils.Watcher.EventType event, T configValue) throws Exception {
                switch (event) {
                    case ADD:
                    case UPDATE:
                        writeLock.lock();
                        try {
                            // Replaces the type map with a copy holding the new value of this key;
                            // the other keys of the type stay.
                            HashMap<String, Object> config = new HashMap<String, Object>();
                            if (configParams.containsKey(getConfigType())) {
                                config.putAll(configParams.get(getConfigType()));
                            }
                            config.put(getConfigKey(), configValue);
                            configParams.put(getConfigType(), config);
                        } catch (Exception e1) {
                            logger.error("watch update error", e1);
                        } finally {
                            writeLock.unlock();
                        }
                        break;
                    case DELETE:
                        writeLock.lock();
                        try {
                            if (configParams.containsKey(getConfigType())) {
                                // An empty value removes just this key; a non-empty one becomes
                                // its value, and the other keys of the type stay.
                                if (CheckUtils.isEmpty(configValue)) {
                                    configParams.get(getConfigType()).remove(getConfigKey());
                                } else {
                                    configParams.get(getConfigType()).put(getConfigKey(), configValue);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("watch remove error", e);
                        } finally {
                            writeLock.unlock();
                        }
                        break;
                }
                // The callback runs after the lock is released, so it can read the repository
                // without blocking on its own update.
                try {
                    callback.run(configValue);
                } catch (Exception e1) {
                    logger.error("ConfigCallback run error", e1);
                    // Rethrown after logging, so ZkUtils sees the failure.
                    throw e1;
                }
            }
        });
    }

    /**
     * notifyList is a plain ArrayList, so listeners should be added before changes start arriving
     * from other threads.
     */
    @Override
    public void addListener(ConfigNotifyListener listener) {
        this.notifyList.add(listener);
        logger.info("ZookeeperConfigRepository的listener当前个数为：{}", this.notifyList.size());
    }

    @Override
    public void destory() {

    }

    /**
     * Runs a single refresh check, then blocks the calling thread for refreshPeriod milliseconds.
     * Refresh errors are logged and not thrown.
     */
    @Override
    public void refresh() {
        try {
            refreshConfig();
        } catch (Exception e) {
            logger.warn("refreshConfig fail:" + e.getMessage(), e);
        }
        // An interrupt ends the wait early, and refresh then returns normally.
        try {
            Thread.sleep(refreshPeriod);
        } catch (InterruptedException e) {

        }
    }
}

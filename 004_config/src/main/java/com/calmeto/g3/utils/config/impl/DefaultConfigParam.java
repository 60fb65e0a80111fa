/*
 * A live handle on one key of one group that holds no value of its own. It keeps only the group
 * type, the key, and the repository's shared map and read lock, so each getValue call sees the
 * map's current contents.
 */
package com.calmeto.g3.utils.config.impl;

import com.calmeto.g3.utils.config.ConfigParam;

import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * 配置仓库中的一个配置项, 每次取值都从仓库的当前数据中读取
 */
public class DefaultConfigParam<T> implements ConfigParam<T> {

    private final String type;

    private final String key;

    private final Lock readLock;

    private final Map<String, Map<String, Object>> configParams;

    public DefaultConfigParam(String type, String key, Lock readLock, Map<String, Map<String, Object>> configParams) {
        this.type = type;
        this.key = key;
        this.readLock = readLock;
        this.configParams = configParams;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue() {
        // Both lookups, first the group and then the key, happen under a single hold of the shared
        // lock.
        readLock.lock();
        try {
            Map<String, Object> configs = configParams.get(type);
            // A group or key that has gone yields null; the cast is unchecked, so a wrong T fails
            // only where the caller uses the value.
            return configs == null ? null : (T) configs.get(key);
        } finally {
            readLock.unlock();
        }
    }
}

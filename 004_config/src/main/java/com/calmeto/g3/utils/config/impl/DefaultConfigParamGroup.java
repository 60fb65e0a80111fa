/*
 * A view of one group in the repository's shared map that copies nothing when it is built. Every
 * call looks the group up by type under the shared read lock. The params it hands out are
 * DefaultConfigParam views over the same map and lock, so their values are read only when asked
 * for.
 */
package com.calmeto.g3.utils.config.impl;

import com.calmeto.g3.utils.config.ConfigParam;
import com.calmeto.g3.utils.config.ConfigParamGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * 配置仓库中的一个配置组, 每次访问都读取仓库的当前数据
 */
public class DefaultConfigParamGroup implements ConfigParamGroup<Object> {

    private final String type;

    private final Lock readLock;

    private final Map<String, Map<String, Object>> configParams;

    public DefaultConfigParamGroup(String type, Lock readLock, Map<String, Map<String, Object>> configParams) {
        this.type = type;
        this.readLock = readLock;
        this.configParams = configParams;
    }

    /**
     * 组中没有该配置项时返回 null
     */
    @Override
    public ConfigParam<Object> getConfig(String key) {
        readLock.lock();
        try {
            Map<String, Object> configs = configParams.get(type);
            // A missing group and a missing key both give null; containsKey is used, so a key
            // stored with a null value still gets a param.
            if (configs == null || !configs.containsKey(key)) {
                return null;
            }
            // Existence is checked now but the value is read later, so the param returns null if
            // the key is removed after this call.
            return new DefaultConfigParam<Object>(type, key, readLock, configParams);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public List<ConfigParam<Object>> values() {
        // keys() takes and releases the lock itself; the params are built afterwards and each
        // reads its value on its own later.
        List<ConfigParam<Object>> values = new ArrayList<ConfigParam<Object>>();
        for (String key : keys()) {
            values.add(new DefaultConfigParam<Object>(type, key, readLock, configParams));
        }
        return values;
    }

    @Override
    public List<String> keys() {
        readLock.lock();
        try {
            Map<String, Object> configs = configParams.get(type);
            // A copy of the key set is returned so callers can iterate without holding the lock;
            // an absent group gives an empty list, not null.
            return configs == null ? new ArrayList<String>() : new ArrayList<String>(configs.keySet());
        } finally {
            readLock.unlock();
        }
    }
}

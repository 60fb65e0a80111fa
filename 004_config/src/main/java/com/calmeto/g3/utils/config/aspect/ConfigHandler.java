/*
 * Carries one changed Config together with the kind of event, as a Serializable bean so it can be
 * stored as node data. The test support writes one with UPDATE to the root node after writing the
 * config's own node.
 */
package com.calmeto.g3.utils.config.aspect;

import com.calmeto.g3.utils.config.entity.Config;
import com.calmeto.g3.utils.config.zookeeper.ZkUtils;

import java.io.Serializable;

/**
 * 一次配置变更, 序列化后写入 zookeeper 根节点, 各客户端通过根节点的监听收到变更
 */
public class ConfigHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    private Config config;

    private ZkUtils.Watcher.EventType operationType;

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public ZkUtils.Watcher.EventType getOperationType() {
        return operationType;
    }

    public void setOperationType(ZkUtils.Watcher.EventType operationType) {
        this.operationType = operationType;
    }
}

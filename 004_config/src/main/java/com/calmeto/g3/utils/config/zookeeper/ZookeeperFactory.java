/*
 * Builds and starts Curator clients from the ZookeeperConfig settings. Every path is rooted under
 * ZookeeperConfig.rootPath as the client namespace, and failed operations are retried with
 * exponential backoff.
 */
package com.calmeto.g3.utils.config.zookeeper;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * zookeeper 连接管理工厂
 *
 */
public class ZookeeperFactory {

    /**
     * A single retry policy is shared by every client built here. Reading ZookeeperConfig here
     * runs its static loading first.
     */
    private static RetryPolicy retryPolicy = new ExponentialBackoffRetry(ZookeeperConfig.retrySleepTime, ZookeeperConfig.retryTimes);

    /**
     * 获取 curatorFramework
     * 建立连接
     * @return
     */
    public static CuratorFramework getInstance() {
        // Each call builds a new client. Any Throwable from build or start yields null, which
        // ZkUtils keeps as its client.
        try {
            CuratorFramework curatorFramework = CuratorFrameworkFactory.builder()
                    .connectString(ZookeeperConfig.zkServers)
                    .retryPolicy(retryPolicy)
                    .sessionTimeoutMs(ZookeeperConfig.sessionTimeout)
                    .connectionTimeoutMs(ZookeeperConfig.connectionTimeout)
                    .namespace(ZookeeperConfig.rootPath)
                    .build();
            // start begins connecting in the background, so the client can be returned before a
            // connection is established.
            curatorFramework.start();
            return curatorFramework;
        } catch (Throwable e) {
            //创建客户端失败时返回 null
            return null;
        }
    }

}

/*
 * Adapts the repository to Dubbo registry notifications by handing each pushed URL list to
 * refresh.
 */
package com.calmeto.g3.utils.soa.config;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.NotifyListener;

import java.util.List;

/**
 * 实现对注册中心的监听
 *
 */
public class SoaConfigurationListenter extends SoaConfigurationRepository implements NotifyListener {

    public void notify(List<URL> urls) {
        refresh(urls);
    }
}

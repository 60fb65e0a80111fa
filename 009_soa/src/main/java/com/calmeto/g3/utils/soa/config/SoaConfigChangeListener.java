package com.calmeto.g3.utils.soa.config;

/**
 * 配置变更监听器，当配置发生变更时被触发。
 *
 */
public interface SoaConfigChangeListener {
    /**
     * 配置变更时执行此方法。
     * @param newValue 变更后的新配置值
     */
    public void notify(Object newValue);
}

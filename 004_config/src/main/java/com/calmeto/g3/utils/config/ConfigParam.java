package com.calmeto.g3.utils.config;

/**
 * 
 * 表示一个配置项
 * @param <T>
 */
public interface ConfigParam<T> {

    /**
     * 获取配置项的值
     */
    T getValue();
}

/*
 * A set of configuration entries, looked up by key or listed.
 */
package com.calmeto.g3.utils.config;

import java.util.List;

/**
 * 表示一个配置组
 */
public interface ConfigParamGroup<T> {

    ConfigParam<T> getConfig(String key);

    List<ConfigParam<T>> values();

    List<String>  keys();

}

package com.calmeto.g3.utils.config.callback;

/**
 * 配置变化回调
 *
 * @param <T> 回调收到的数据类型
 */
public interface ConfigCallback<T> {

    /**
     * Called with the changed data: a deserialized node object, or a parsed config value.
     */
    void run(T data);
}

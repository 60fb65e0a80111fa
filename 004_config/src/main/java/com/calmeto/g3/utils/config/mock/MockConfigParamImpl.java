/*
 * Returns the value given at construction on every call, with no lookup or conversion.
 */
package com.calmeto.g3.utils.config.mock;

import com.calmeto.g3.utils.config.ConfigParam;

/**
 * mock配置项, 保存一个固定的值
 */
public class MockConfigParamImpl implements ConfigParam {

    private Object value;

    public MockConfigParamImpl(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}

/*
 * Converts a value between object and string form, one implementation per value type, and detects
 * its data type.
 */
package com.calmeto.g3.utils.soa.config.model;

/**
 * 处理配置的解析和转换
 *
 */
public interface ConfigConverter {

    public ConfigDataTypeEnum detectDataType(Object value);

    public String build(Object value, ConfigDataTypeEnum dataType);

    public String toString(Object value, ConfigDataTypeEnum dataType);

    public Object parse(String value, ConfigDataTypeEnum dataType);

}

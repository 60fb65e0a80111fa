/*
 * Lists the data types a configuration value may hold, each with a label and the Java classes it
 * accepts.
 */
package com.calmeto.g3.utils.soa.config.model;

import java.sql.Date;
import java.sql.Time;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 可以被通用配置管理的数据类型
 * 
 */
public enum ConfigDataTypeEnum {

    STRING("字符", new Class<?>[] { String.class, char.class }), INTEGER("整数",
            new Class<?>[] { Long.class, long.class, Integer.class, int.class }),
    BOOLEAN("布尔", new Class<?>[] { Boolean.class, boolean.class }),
    DOUBLE("小数", new Class<?>[] { Double.class, double.class, Float.class,
            float.class }), DATE("日期", new Class<?>[] { Date.class }), DATETIME(
            "日期时间", new Class<?>[] { Date.class, Time.class }),

    ;

    private String desc;
    private Class<?>[] types;

    private ConfigDataTypeEnum(String desc, Class<?>[] types) {
        this.desc = desc;
        this.types = types;
    }

    public String getDesc() {
        return desc;
    }

    public Class<?>[] getTypes() {
        return types;
    }

    /**
     * Class names must match exactly, so subclasses do not match and boxed values never match the
     * primitive entries; constants are tried in declaration order, so java.sql.Date resolves to
     * DATE, never DATETIME. Example: Integer 5 gives INTEGER, while null or an unlisted class
     * gives null.
     */
    public static ConfigDataTypeEnum getDataType(Object value) {
        if (value != null) {
            for (ConfigDataTypeEnum t : values()) {
                for (Class<?> c : t.types) {
                    if (c.getName().equals(value.getClass().getName())) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Name to label, in declaration order.
     */
    public static Map<String, String> asMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (ConfigDataTypeEnum type : values()) {
            map.put(type.name(), type.getDesc());
        }
        return map;
    }
}

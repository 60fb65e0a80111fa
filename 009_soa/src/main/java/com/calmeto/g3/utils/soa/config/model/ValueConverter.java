/*
 * Converts single config values between text and typed objects: build and toString write text, and
 * parse reads it.
 */
package com.calmeto.g3.utils.soa.config.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 处理单值类型配置数据的解析和转换
 *
 * STRING gives String, INTEGER gives Long, BOOLEAN gives Boolean, DOUBLE gives Double, DATE gives
 * java.sql.Date (yyyy-MM-dd) and DATETIME gives java.util.Date (yyyy-MM-dd HH:mm:ss). Without a
 * data type the text is kept as it is.
 */
public class ValueConverter implements ConfigConverter {

    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public ConfigDataTypeEnum detectDataType(Object value) {
        return ConfigDataTypeEnum.getDataType(value);
    }

    public String build(Object value, ConfigDataTypeEnum dataType) {
        return toString(value, dataType);
    }

    /**
     * Only a Date with type DATE or DATETIME is formatted with a pattern. Any other value,
     * including a Date with another type, uses its own toString, and null gives null.
     */
    public String toString(Object value, ConfigDataTypeEnum dataType) {
        if (value == null) {
            return null;
        }
        if (value instanceof java.util.Date) {
            if (dataType == ConfigDataTypeEnum.DATE) {
                return new SimpleDateFormat(DATE_PATTERN).format(value);
            }
            if (dataType == ConfigDataTypeEnum.DATETIME) {
                return new SimpleDateFormat(DATETIME_PATTERN).format(value);
            }
        }
        return value.toString();
    }

    public Object parse(String value, ConfigDataTypeEnum dataType) {
        // A null text or a null type returns the text unchanged.
        if (value == null || dataType == null) {
            return value;
        }
        switch (dataType) {
            case INTEGER:
                // trim lets padded text through, so "42 " gives Long 42; non-numeric text throws
                // NumberFormatException.
                return Long.valueOf(value.trim());
            case BOOLEAN:
                // Boolean.valueOf never throws: anything other than "true", in any case, gives
                // false.
                return Boolean.valueOf(value.trim());
            case DOUBLE:
                return Double.valueOf(value.trim());
            case DATE:
                // java.sql.Date.valueOf expects yyyy-MM-dd and throws IllegalArgumentException
                // otherwise.
                return java.sql.Date.valueOf(value.trim());
            case DATETIME:
                try {
                    // A new SimpleDateFormat is made on every call because the class is not
                    // thread-safe. It parses leniently by default and may ignore text after a
                    // match.
                    return new SimpleDateFormat(DATETIME_PATTERN).parse(value.trim());
                } catch (ParseException e) {
                    throw new IllegalArgumentException("not a datetime (" + DATETIME_PATTERN + ") : " + value, e);
                }
            default:
                return value;
        }
    }
}

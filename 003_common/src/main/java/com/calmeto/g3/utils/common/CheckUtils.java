package com.calmeto.g3.utils.common;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Emptiness checks. Empty means null, "", an array of length 0, or an empty collection or map.
 */
public class CheckUtils {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).length() == 0;
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    /**
     * Throws IllegalArgumentException naming the value when it is empty.
     */
    public static void notEmpty(Object value, String name) {
        if (isEmpty(value)) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    /**
     * Throws IllegalArgumentException naming the value when it is null.
     */
    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /**
     * Throws IllegalStateException naming the value when it is null: for values a component needs
     * from its settings before it can work.
     */
    public static void valueIsNull(Object value, String name) {
        if (value == null) {
            throw new IllegalStateException(name + " is null");
        }
    }
}

package com.calmeto.g3.utils.common;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns text into a value of a given type: primitives and their wrappers, String, Character,
 * Date ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"), enums (by constant name) and any class with a
 * static valueOf(String) or a (String) constructor, such as BigDecimal.
 */
public class ConvertUtils {

    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

    static {
        PRIMITIVES.put("int", Integer.class);
        PRIMITIVES.put("long", Long.class);
        PRIMITIVES.put("short", Short.class);
        PRIMITIVES.put("byte", Byte.class);
        PRIMITIVES.put("float", Float.class);
        PRIMITIVES.put("double", Double.class);
        PRIMITIVES.put("boolean", Boolean.class);
        PRIMITIVES.put("char", Character.class);
    }

    /**
     * The type is a primitive name ("int"), a class name ("java.math.BigDecimal") or a java.lang
     * simple name ("Integer", "String").
     */
    public static Object convert(String typeName, String text) {
        Class<?> type = PRIMITIVES.get(typeName);
        if (type == null) {
            try {
                type = Class.forName(typeName);
            } catch (ClassNotFoundException e) {
                try {
                    type = Class.forName("java.lang." + typeName);
                } catch (ClassNotFoundException e1) {
                    throw new IllegalArgumentException("unknown type : " + typeName);
                }
            }
        }
        return convert(type, text);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convert(Class<?> type, String text) {
        if (text == null) {
            return null;
        }
        if (type.isPrimitive()) {
            type = PRIMITIVES.get(type.getName());
        }
        if (type == String.class || type == Object.class) {
            return text;
        }
        if (type == Character.class) {
            return text.length() == 0 ? null : text.charAt(0);
        }
        if (Date.class.isAssignableFrom(type)) {
            try {
                return DateUtils.parseDate(text, DATE_PATTERNS);
            } catch (ParseException e) {
                throw new IllegalArgumentException("can not convert [" + text + "] to Date", e);
            }
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text);
        }
        try {
            try {
                Method valueOf = type.getMethod("valueOf", String.class);
                return valueOf.invoke(null, text.trim());
            } catch (NoSuchMethodException e) {
                return type.getConstructor(String.class).newInstance(text);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("can not convert [" + text + "] to " + type.getName(), e);
        }
    }
}

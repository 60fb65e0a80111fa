package com.calmeto.g3.utils.common;

/**
 * Bean property helpers over PropertyUtils, with optional conversion of text values.
 */
public class BeanUtils {

    /**
     * The raw getter value (not turned into a String); null when the property has no getter.
     */
    public static Object getProperty(Object bean, String name) {
        return PropertyUtils.getProperty(bean, name);
    }

    /**
     * Sets the property through its setter. With convert, a String value is first converted to
     * the property's type (ConvertUtils). With quiet, a failure is swallowed instead of thrown.
     */
    public static void invokeSetter(Object bean, String name, Object value, boolean convert, boolean quiet) {
        copyProperty(bean, name, value, convert, quiet);
    }

    /**
     * As invokeSetter, returning whether the value was set; without quiet a failure is thrown.
     */
    public static boolean copyProperty(Object bean, String name, Object value, boolean convert, boolean quiet) {
        try {
            Object target = value;
            if (convert && value instanceof String) {
                Class<?> type = PropertyUtils.getPropertyType(bean.getClass(), name);
                if (type == null) {
                    throw new IllegalArgumentException("no property [" + name + "] in " + bean.getClass().getName());
                }
                target = ConvertUtils.convert(type, (String) value);
            }
            PropertyUtils.setProperty(bean, name, target);
            return true;
        } catch (RuntimeException e) {
            if (quiet) {
                return false;
            }
            throw e;
        }
    }
}

package com.calmeto.g3.utils.common;

import java.lang.reflect.Method;

/**
 * Reflection helpers on classes.
 */
public class ClassUtils {

    /**
     * The method that the class (or its nearest superclass) declares with the same name and
     * parameter types as the given one, e.g. the implementation of an interface method. Returns
     * the given method when the class has no such declaration.
     */
    public static Method getImplementMethod(Method method, Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return method;
    }
}

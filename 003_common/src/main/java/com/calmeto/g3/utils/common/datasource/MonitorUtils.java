package com.calmeto.g3.utils.common.datasource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helpers for the monitoring proxies.
 */
public class MonitorUtils {

    /**
     * Calls the method on the target, throwing what the method itself threw rather than the
     * reflective wrapper.
     */
    public static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}

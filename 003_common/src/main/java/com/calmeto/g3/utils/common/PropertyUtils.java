/*
 * Reads, writes and inspects JavaBean properties by name through java.beans introspection. Each
 * public method first finds the property's descriptor with getDescriptor, which scans the class's
 * BeanInfo for the given name. getProperty and setProperty then invoke the getter or setter
 * reflectively. getPropertyType and getPropertyGenericActualTypes read only type information, so
 * they need a class and no instance. No state is kept, so the introspection runs again on every
 * call.
 */
package com.calmeto.g3.utils.common;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * JavaBean property access through the property's getter and setter.
 */
public class PropertyUtils {

    /**
     * A linear search by exact, case-sensitive name returns the first match, or null when nothing
     * matches. Inherited getters are included, so "class" matches Object.getClass. The checked
     * IntrospectionException is rethrown unchecked.
     */
    private static PropertyDescriptor getDescriptor(Class<?> clazz, String name) {
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                if (pd.getName().equals(name)) {
                    return pd;
                }
            }
            return null;
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The getter's value, or null when the property has no getter.
     */
    public static Object getProperty(Object bean, String name) {
        // bean must not be null, since its class is read first.
        PropertyDescriptor pd = getDescriptor(bean.getClass(), name);
        // A missing property, a write-only property and a getter that returned null all give null,
        // so null alone doesn't say which case happened.
        if (pd == null || pd.getReadMethod() == null) {
            return null;
        }
        try {
            Method getter = pd.getReadMethod();
            getter.setAccessible(true);
            return getter.invoke(bean);
        } catch (Exception e) {
            throw new IllegalStateException("get property [" + name + "] of " + bean.getClass().getName() + " fail", e);
        }
    }

    /**
     * Calls the setter; throws IllegalArgumentException when there is none.
     */
    public static void setProperty(Object bean, String name, Object value) {
        PropertyDescriptor pd = getDescriptor(bean.getClass(), name);
        // Missing and read-only properties both fail here, before anything is invoked; "class" is
        // read-only, so it fails too.
        if (pd == null || pd.getWriteMethod() == null) {
            throw new IllegalArgumentException("no setter for property [" + name + "] of " + bean.getClass().getName());
        }
        try {
            Method setter = pd.getWriteMethod();
            setter.setAccessible(true);
            // value must fit the setter's parameter: null for a primitive parameter, or a wrong
            // type, makes invoke throw, and the catch below rethrows that as
            // IllegalStateException.
            setter.invoke(bean, value);
        } catch (Exception e) {
            throw new IllegalStateException("set property [" + name + "] of " + bean.getClass().getName() + " fail", e);
        }
    }

    /**
     * The property's type, or null when the class has no such property.
     */
    public static Class<?> getPropertyType(Class<?> clazz, String name) {
        PropertyDescriptor pd = getDescriptor(clazz, name);
        return pd == null ? null : pd.getPropertyType();
    }

    /**
     * The type arguments of a generic property type, e.g. {String.class} for a List&lt;String&gt;
     * property; null when the property is missing or not parameterized with classes.
     */
    public static Class<?>[] getPropertyGenericActualTypes(Class<?> clazz, String name) {
        PropertyDescriptor pd = getDescriptor(clazz, name);
        if (pd == null) {
            return null;
        }
        Type type;
        // The setter's parameter type is used first, and the getter's return type only when there
        // is no setter.
        if (pd.getWriteMethod() != null) {
            type = pd.getWriteMethod().getGenericParameterTypes()[0];
        } else if (pd.getReadMethod() != null) {
            type = pd.getReadMethod().getGenericReturnType();
        } else {
            return null;
        }
        // A raw List, or a non-generic type such as String, gives null.
        if (!(type instanceof ParameterizedType)) {
            return null;
        }
        Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        Class<?>[] result = new Class<?>[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            // A wildcard, a type variable or a nested generic such as List<List<String>> makes the
            // whole result null, never a partly filled array; Map<String, Integer> gives
            // {String.class, Integer.class}.
            if (!(arguments[i] instanceof Class)) {
                return null;
            }
            result[i] = (Class<?>) arguments[i];
        }
        return result;
    }
}

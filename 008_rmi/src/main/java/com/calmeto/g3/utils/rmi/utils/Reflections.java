/*
 * Reads a field by name through reflection, searching from the object's own class up its
 * superclass chain.
 */
package com.calmeto.g3.utils.rmi.utils;

import java.lang.reflect.Field;

/**
 * <p>标题: 反射工具类</p>
 */
public class Reflections {

    /**
     * 读取对象的字段值（含父类中声明的私有字段），字段不存在时抛出 IllegalArgumentException
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        // The first class in the chain that declares the name wins, so a subclass field hides a
        // superclass field of the same name. A null obj throws NullPointerException here.
        for (Class<?> clz = obj.getClass(); clz != null; clz = clz.getSuperclass()) {
            try {
                Field field = clz.getDeclaredField(fieldName);
                // This lets private fields declared in any class of the chain be read.
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // 继续在父类中查找
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        throw new IllegalArgumentException("no field " + fieldName + " in " + obj.getClass().getName());
    }
}

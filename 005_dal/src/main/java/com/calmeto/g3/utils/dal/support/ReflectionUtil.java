/*
 * Reflection helpers that load classes, call public methods by name and argument types, read
 * properties through getters (following dotted chains) and write fields directly. Maps act as
 * property bags on both the read and the write path, so a chain can mix beans and maps. Method
 * lookup goes through findMethod, which matches by name and by boxed parameter types. Every call
 * funnels through invoke, which rethrows the method's own unchecked exceptions unchanged and wraps
 * checked ones in RuntimeException.
 */
package com.calmeto.g3.utils.dal.support;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 反射工具类: 加载类, 调用方法, 按getter读取(可级联)属性, 写入属性; Map按key读写
 */
public class ReflectionUtil {

	/**
	 * A regex, because String.split takes a regex and an unescaped dot would match every
	 * character.
	 */
	private static final String CHAIN_SPLIT = "\\.";

	/**
	 * 加载类, 优先使用线程上下文类加载器
	 */
	public static Class classForName(String className) {
		try {
			// The context loader is tried first. On ClassNotFoundException the lookup falls back
			// to Class.forName with this class's loader, and only a failure there becomes a
			// RuntimeException.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				try {
					return Class.forName(className, true, loader);
				} catch (ClassNotFoundException e) {
					// 再用本类的类加载器查找
				}
			}
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("class[ " + className + "] is not found.", e);
		}
	}

	/**
	 * 调用名称和参数类型相符(参数类型可赋值)的public方法, 方法自身抛出的异常原样抛出
	 */
	public static Object executeMethod(Object target, String methodName, Object[] args, Class[] argTypes) {
		// Only public methods, including inherited ones, are candidates, because findMethod uses
		// getMethods; when several overloads fit, the first in that array wins.
		Method method = findMethod(target.getClass(), methodName, argTypes);
		if (method == null) {
			throw new RuntimeException("method[ " + methodName + "] is not found in " + target.getClass().getName());
		}
		return invoke(method, target, args);
	}

	/**
	 * 通过getter(getXxx/isXxx)读取属性值; Map按key取值; 没有getter时返回null
	 */
	public static Object executeGetterMethodByField(Object obj, String field, Object[] args) {
		if (obj == null || field == null) {
			return null;
		}
		if (obj instanceof Map) {
			// Maps skip the getter lookup, so field "a" is read with get("a"), not getA(); any
			// args are then ignored.
			return ((Map) obj).get(field);
		}
		Method getter = findGetter(obj.getClass(), field);
		if (getter == null) {
			return null;
		}
		return invoke(getter, obj, args);
	}

	/**
	 * 按"a.b.c"逐级通过getter(或Map的key)取值, 中途为null时返回null
	 */
	public static Object getFieldValueWithChainByGetMethod(Object bean, String chain) {
		if (chain == null) {
			return null;
		}
		Object value = bean;
		String[] fields = chain.split(CHAIN_SPLIT);
		// The loop stops once a step yields null. For example, "a.b.c" on a bean whose getA()
		// returns null gives null instead of failing.
		for (int i = 0; i < fields.length && value != null; i++) {
			value = executeGetterMethodByField(value, fields[i], null);
		}
		return value;
	}

	/**
	 * 写入属性值; Map按key写入, 其他对象写入同名字段(含父类字段)
	 */
	public static void setFieldValue(Object bean, String field, Object value) {
		if (bean instanceof Map) {
			((Map) bean).put(field, value);
			return;
		}
		// Walks up from the runtime class, so a private field declared on a superclass is found;
		// the exception is thrown only when no class in the chain declares it.
		for (Class c = bean.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				f.set(bean, value);
				return;
			} catch (NoSuchFieldException e) {
				// 查找父类
			} catch (IllegalAccessException e) {
				throw new RuntimeException("set field[ " + field + "] failed.", e);
			}
		}
		throw new RuntimeException("field[ " + field + "] is not found in " + bean.getClass().getName());
	}

	private static Method findGetter(Class clazz, String field) {
		// field must be non-empty, because charAt(0) is read; only the first character is
		// upper-cased, so "name" gives Name.
		String name = Character.toUpperCase(field.charAt(0)) + field.substring(1);
		// getXxx is preferred over isXxx when both exist; neither may take parameters.
		Method method = findMethod(clazz, "get" + name, new Class[0]);
		if (method == null) {
			method = findMethod(clazz, "is" + name, new Class[0]);
		}
		return method;
	}

	private static Method findMethod(Class clazz, String methodName, Class[] argTypes) {
		Method[] methods = clazz.getMethods();
		for (Method m : methods) {
			if (m.getName().equals(methodName) && isAssignable(m.getParameterTypes(), argTypes)) {
				return m;
			}
		}
		return null;
	}

	private static boolean isAssignable(Class[] paramTypes, Class[] argTypes) {
		// A null argTypes array is treated as zero arguments.
		int length = (argTypes == null) ? 0 : argTypes.length;
		if (paramTypes.length != length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			// A null entry in argTypes matches any parameter type, and primitives are boxed on
			// both sides. For example, a long parameter and a Long argument both wrap to Long and
			// match, while an int parameter against a Long argument does not.
			if (argTypes[i] != null && !wrap(paramTypes[i]).isAssignableFrom(wrap(argTypes[i]))) {
				return false;
			}
		}
		return true;
	}

	private static Class wrap(Class type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		} else if (type == char.class) {
			return Character.class;
		}
		// Of the primitive types, only void reaches here, so it maps to Void.
		return Void.class;
	}

	private static Object invoke(Method method, Object target, Object[] args) {
		try {
			// setAccessible lets a public method declared in a non-public class be invoked.
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			// Unchecked exceptions and errors from the method are rethrown as is; only checked
			// ones get wrapped.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("invoke method[ " + method.getName() + "] failed.", e);
		}
	}
}

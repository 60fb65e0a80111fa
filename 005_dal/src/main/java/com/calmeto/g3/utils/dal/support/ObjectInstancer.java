/*
 * Creates objects by reflection, through either a no-argument constructor or a public constructor
 * matching given parameter types. With caching allowed, it keeps one instance per class name in a
 * static map shared by all callers and both constructor paths. Once a class is cached, later calls
 * get that instance whatever arguments they pass. Reflection failures are rethrown as
 * RuntimeException wrapping the cause.
 */
package com.calmeto.g3.utils.dal.support;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象实例生成器(可缓存实例)
 * 
 */
public class ObjectInstancer {
	/**
	 * The map is keyed by fully qualified class name. A class first built with no arguments is
	 * therefore returned even when later requested with arguments, and the reverse also holds.
	 */
	private static final Map<String, Object> objectPools = new ConcurrentHashMap<String, Object>();

	/**
	 * 生成实例
	 * 
	 * @param className
	 * @return
	 */
	public static Object newInstance(String className) {
		// Delegates with caching on, so lookups by name share the same pool as lookups by Class.
		Class clazz = ReflectionUtil.classForName(className);
		return newInstance(clazz);
	}

	public static Object newInstance(Class clazz) {
		return newInstance(clazz, true);
	}

	/**
	 * 生成实例
	 * 
	 * @param clazz
	 * @return
	 */
	public static Object newInstance(Class clazz, boolean allowCache) {
		if (allowCache) {
			// The first instance stored for a class is kept; every call returns that same object.
			if (!containsObject(clazz.getName())) {
				Object obj = doNewInstance(clazz);
				// Two threads can both miss the check and construct an instance. putIfAbsent keeps
				// only the first one stored, and the get below returns that one to both.
				objectPools.putIfAbsent(clazz.getName(), obj);
			}
			return objectPools.get(clazz.getName());
		}
		return doNewInstance(clazz);
	}

	/**
	 * 执行生成实例
	 * 
	 * @param clazz
	 * @return
	 */
	private static Object doNewInstance(Class clazz) {
		try {
			// Class.newInstance needs an accessible no-argument constructor. A missing or
			// inaccessible one becomes a RuntimeException wrapping the reflection exception.
			return clazz.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(
					ObjectInstancer.class.getName() + "Method: newInstance"
							+ "occur error", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(
					ObjectInstancer.class.getName() + "Method: newInstance"
							+ "occur error", e);
		}
	}

	/**
	 * 生成实例
	 * 
	 * @param className
	 * @param paramTypes
	 * @param parameters
	 * @return
	 */
	public static Object newInstance(String className, List<Class> paramTypes,
			List<Object> parameters) {
		Class clazz = ReflectionUtil.classForName(className);
		return newInstance(clazz, paramTypes, parameters);
	}

	/**
	 * 生成实例
	 * 
	 * @param clazz
	 * @param paramTypes
	 * @param parameters
	 * @return
	 */
	public static Object newInstance(Class clazz, List<Class> paramTypes,
			List<Object> parameters) {
		return newInstance(clazz, paramTypes, parameters, true);
	}

	/**
	 * 生成实例
	 * 
	 * @param clazz
	 * @param paramTypes
	 * @param parameters
	 * @return
	 */
	public static Object newInstance(Class clazz, List<Class> paramTypes,
			List<Object> parameters, boolean allowCache) {
		if (allowCache) {
			if (!containsObject(clazz.getName())) {
				Object obj = doNewInstance(clazz, paramTypes, parameters);
				objectPools.putIfAbsent(clazz.getName(), obj);
			}
			return objectPools.get(clazz.getName());
		}
		return doNewInstance(clazz, paramTypes, parameters);
	}

	/**
	 * 执行生成实例
	 * 
	 * @param clazz
	 * @param paramTypes
	 * @param parameters
	 * @return
	 */
	private static Object doNewInstance(Class clazz, List<Class> paramTypes,
			List<Object> parameters) {
		try {
			// getConstructor finds only public constructors whose parameter types match the list
			// exactly and in order. parameters must line up with paramTypes in length, order and
			// assignable types.
			Constructor constructor = clazz.getConstructor(paramTypes
					.toArray(new Class[0]));
			return constructor.newInstance(parameters
					.toArray(new Object[0]));
		} catch (SecurityException e) {
			throw new RuntimeException(
					ObjectInstancer.class.getName() + "Method: newInstance"
							+ "occur error", e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(
					ObjectInstancer.class.getName() + "Method: newInstance"
							+ "occur error", e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(
					ObjectInstancer.class.getName() + "Method: newInstance"
							+ "occur error", e);
		} catch (InstantiationException e) {
			throw new RuntimeException(
					ObjectInstancer.class.getName() + "Method: newInstance"
							+ "occur error", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(
					ObjectInstancer.class.getName() + "Method: newInstance"
							+ "occur error", e);

		} catch (InvocationTargetException e) {
			// An exception thrown inside the constructor reaches here wrapped in
			// InvocationTargetException and is wrapped again.
			throw new RuntimeException(
					ObjectInstancer.class.getName() + "Method: newInstance"
							+ "occur error", e);
		}
	}

	private static boolean containsObject(String className) {
		return objectPools.containsKey(className);
	}

}

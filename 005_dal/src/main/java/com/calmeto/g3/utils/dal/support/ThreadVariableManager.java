package com.calmeto.g3.utils.dal.support;

import com.calmeto.g3.utils.common.CheckUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 线程变量管理类
 */
public class ThreadVariableManager {

	/**
	 * Two-level map for each thread: type, then key, to value. Entries stay until unbound or
	 * cleared, so a pooled thread keeps them from one task to the next.
	 */
	private static ThreadLocal<Map<Object, Map<Object, Object>>> resources = new ThreadLocal<Map<Object, Map<Object, Object>>>();

	/**
	 * Return the resource for the given type and thread-bound key, if any.
	 * 
	 * @param type
	 *            type of this resouce, could be a key class of this resource
	 * @param key
	 *            the key identifying the resource
	 * @return a value bound to the current thread, or {@code null} if none
	 * @see #hasResource
	 */
	public static Object getResource(Object type, Object key) {
		Map<Object, Map<Object, Object>> map = resources.get();
		if (map == null) {
			return null;
		}
		Map<Object, Object> valueMap = map.get(type);
		if (valueMap != null) {
			return valueMap.get(key);
		}
		return null;
	}

	/**
	 * Return the resource for the given type and thread-bound key, if any.
	 * 
	 * @param type
	 *            type of this resouce, could be a key class of this resource
	 * @return a value bound to the current thread, or {@code null} if none
	 * @see #hasResource
	 */
	public static Map<Object, Object> getResource(Object type) {
		Map<Object, Map<Object, Object>> map = resources.get();
		if (map == null) {
			return null;
		}
		// Returns the live inner map, so changing it changes the bindings.
		return map.get(type);
	}

	/**
	 * Check if there is a resource for the given type and thread-bound key.
	 * 
	 * @param type
	 *            type of this resouce.could be a key class of this resource
	 * @return {code} true if there is a value bound to the current thread
	 * @see #getResource
	 */
	public static boolean hasResource(Object type, Object key) {
		Object value = getResource(type, key);
		// bindResource refuses null values, so null here means no binding.
		if (value != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Bind the given resource for the given type and thread-bound key.
	 * 
	 * @param type
	 *            type of this resouce, could be a key class of this resource
	 * @param key
	 *            the key to bind the value to (usually an arbitrary object)
	 * @param value
	 *            the value to bind
	 * @throws IllegalStateException
	 *             if there is already a value bound to the thread
	 * @see #unbindResource
	 */
	public static void bindResource(Object type, Object key, Object value)
			throws IllegalStateException {
		CheckUtils.notNull(type, "type");
		CheckUtils.notNull(key, "key");
		CheckUtils.notNull(value, "value");
		Map<Object, Map<Object, Object>> map = resources.get();
		if (map == null) {
			map = new HashMap<Object, Map<Object, Object>>();
			resources.set(map);
		}
		Map<Object, Object> vMap = map.get(type);
		if (vMap == null) {
			vMap = new HashMap<Object, Object>();
			map.put(type, vMap);
		}
		// An existing value stays bound; the new one is rejected.
		Object oldValue = vMap.putIfAbsent(key, value);
		if (oldValue != null) {
			throw new IllegalStateException("Already value [" + oldValue
					+ "] for key [" + key + "] bound to thread ["
					+ Thread.currentThread().getName() + "]");
		}
	}

	/**
	 * Unbind a resource for the given type and thread-bound key, if bound.
	 * 
	 * @param type
	 *            type of this resouce, could be a key class of this resource
	 * @param key
	 *            the key to unbind the value for
	 * @return the previously bound value (usually the instance that was bound)
	 * @throws IllegalStateException
	 *             if there is no value bound to the thread
	 * @see #bindResource
	 */
	public static Object unbindResource(Object type, Object key) {
		Map<Object, Map<Object, Object>> map = resources.get();
		if (map == null) {
			return null;
		}
		Map<Object, Object> vMap = map.get(type);
		if (vMap == null) {
			return null;
		}
		Object value = vMap.remove(key);
		// Empty inner and outer maps are removed, so a thread with nothing bound ends with no
		// ThreadLocal value, as after clear().
		if (vMap.isEmpty()) {
			map.remove(type);
		}
		if (map.isEmpty()) {
			resources.set(null);
		}
		// Only a missing key throws. A missing thread map or type map returns null earlier.
		if (value == null) {
			throw new IllegalStateException("No value for key [" + key
					+ "] bound to thread ["
					+ Thread.currentThread().getName() + "]");
		}
		return value;
	}

	/**
	 * clear all thread local
	 */
	public static void clear() {
		resources.set(null);
	}
}

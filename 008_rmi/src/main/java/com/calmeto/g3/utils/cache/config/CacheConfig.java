/*
 * Holds one remote method's cache settings, fixed at construction; the package-private constructor
 * and fields leave creating and reading them to classes in this package.
 */
package com.calmeto.g3.utils.cache.config;

import java.lang.reflect.Method;

/**
 * 一个远程方法的结果缓存配置：缓存名、键表达式（空则按参数生成键），
 * update 为 true 时调用后清除该键的缓存，否则读取/写入缓存。
 */
public class CacheConfig {

	final String[] cacheNames;

	final String key;

	final Method method;

	private final boolean update;

	CacheConfig(String[] cacheNames, String key, Method method, boolean update) {
		this.cacheNames = cacheNames;
		this.key = key;
		this.method = method;
		this.update = update;
	}

	public boolean isUpdate() {
		return update;
	}
}

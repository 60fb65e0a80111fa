/*
 * Caches remote call results inside the process, driven by Spring's @Cacheable and @CacheEvict on
 * the invoked method. getCacheConfig decides per call whether to cache, and getCacheKey turns the
 * arguments into a string key. The get, put and remove methods apply that key to each configured
 * cache name. Every cache comes from one static manager, so they are shared by all callers in the
 * JVM and their entries stay until evicted.
 */
package com.calmeto.g3.utils.cache.config;

import java.lang.reflect.Method;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * 远程调用结果缓存（进程内）
 * 
 * 接口方法上的 Spring @Cacheable 表示结果可缓存，@CacheEvict 表示更新方法（调用后清除缓存）；
 * 缓存名取注解的 cacheNames，未指定时为接口全名；键取注解的 key（SpEL，可用 #p0、#a0 等），未指定时按全部参数生成。
 */
public class CacheAOPUtils {

	/**
	 * ConcurrentMapCacheManager creates a cache the first time a name is requested, so getCache
	 * below returns a cache for any name.
	 */
	private static final CacheManager cacheManager = new ConcurrentMapCacheManager();

	private static final SpelExpressionParser parser = new SpelExpressionParser();

	private static final DefaultParameterNameDiscoverer parameterNameDiscoverer = new DefaultParameterNameDiscoverer();

	/**
	 * 方法不可缓存时返回 null
	 */
	public static CacheConfig getCacheConfig(Class serviceClass, Method method, Object[] args) {
		// @Cacheable is checked first, so a method carrying both annotations is treated as
		// cacheable.
		Cacheable cacheable = method.getAnnotation(Cacheable.class);
		if (cacheable != null) {
			// The last argument marks whether the call evicts (true) or caches (false).
			return new CacheConfig(cacheNames(serviceClass, cacheable.cacheNames()), cacheable.key(), method, false);
		}
		CacheEvict cacheEvict = method.getAnnotation(CacheEvict.class);
		if (cacheEvict != null) {
			return new CacheConfig(cacheNames(serviceClass, cacheEvict.cacheNames()), cacheEvict.key(), method, true);
		}
		return null;
	}

	private static String[] cacheNames(Class serviceClass, String[] names) {
		// An empty cacheNames gives one cache named after the service class, for example its fully
		// qualified name.
		return names.length == 0 ? new String[] { serviceClass.getName() } : names;
	}

	public static String getCacheKey(CacheConfig cacheConfig, Object[] args) {
		Object key;
		// Without a key, SimpleKeyGenerator gives an empty key for no arguments, the argument
		// itself for one, and a composite key for several; null args count as none. The key is
		// then turned into a string, so keys are matched by their string form.
		if (cacheConfig.key.length() == 0) {
			key = SimpleKeyGenerator.generateKey(args == null ? new Object[0] : args);
		} else {
			// The SpEL expression runs with a null root, and arguments are reached by parameter
			// name or as #p0 and #a0.
			key = parser.parseExpression(cacheConfig.key).getValue(
					new MethodBasedEvaluationContext(null, cacheConfig.method, args, parameterNameDiscoverer));
		}
		return String.valueOf(key);
	}

	/**
	 * 依次查各缓存名，未命中返回 null
	 */
	public static CachedResult getCachedResult(CacheConfig cacheConfig, String cacheKey) {
		for (String name : cacheConfig.cacheNames) {
			// The first cache that holds the key wins, so the order of cacheNames matters.
			CachedResult cachedResult = cacheManager.getCache(name).get(cacheKey, CachedResult.class);
			if (cachedResult != null) {
				return cachedResult;
			}
		}
		return null;
	}

	public static void putCachedResult(CacheConfig cacheConfig, String cacheKey, Object result, Throwable exception) {
		// The exception is stored with the result, so a failed call can be answered from the cache
		// as well.
		CachedResult cachedResult = new CachedResult(result, exception);
		for (String name : cacheConfig.cacheNames) {
			cacheManager.getCache(name).put(cacheKey, cachedResult);
		}
	}

	public static void removeCachedResult(CacheConfig cacheConfig, String cacheKey) {
		for (String name : cacheConfig.cacheNames) {
			Cache cache = cacheManager.getCache(name);
			// The key is removed from every configured cache, mirroring putCachedResult.
			cache.evict(cacheKey);
		}
	}
}

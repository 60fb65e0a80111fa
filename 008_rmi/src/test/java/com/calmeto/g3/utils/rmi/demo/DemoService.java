package com.calmeto.g3.utils.rmi.demo;

import com.calmeto.g3.utils.common.quota.Quota;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

/**
 * Test service exported by the package exporters and called through RemoteServiceFactory.
 */
public interface DemoService {

	/** "name@requestURI#threadUid" as the server sees the call. */
	String hello(String name);

	/** Throws DemoBizException(defineCode) on the server, or IllegalStateException when defineCode is null. */
	void fail(String defineCode);

	@Quota(quota = 1, timeout = 100)
	String slow(long millis);

	/** Server-side call counter, per key. */
	@Cacheable(cacheNames = "count")
	int count(String key);

	@CacheEvict(cacheNames = "count", key = "#p0")
	void reset(String key, int value);
}

/*
 * Server side of DemoService, whose answers let tests see how a call arrived: the request URI, the
 * caller's thread uid, how exceptions map, timing, and per-key call counts.
 */
package com.calmeto.g3.utils.rmi.demo.impl;

import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.rmi.demo.DemoBizException;
import com.calmeto.g3.utils.rmi.demo.DemoService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class DemoServiceImpl implements DemoService {

	private final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();

	@Override
	public String hello(String name) {
		// This needs a servlet request bound to the thread; without one, getRequestAttributes
		// gives null and this line throws NullPointerException.
		String uri = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest().getRequestURI();
		return name + "@" + uri + "#" + ThreadContextUtils.getContext().getThreadUID();
	}

	@Override
	public void fail(String defineCode) {
		if (defineCode == null) {
			throw new IllegalStateException("boom");
		}
		throw new DemoBizException(defineCode, "failed {0}", defineCode);
	}

	@Override
	public String slow(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; slow still returns "done".
			Thread.currentThread().interrupt();
		}
		return "done";
	}

	@Override
	public int count(String key) {
		// merge stores 1 for a new key and adds 1 otherwise, so after reset(k, 10) the next count
		// gives 11.
		return counts.merge(key, 1, Integer::sum);
	}

	@Override
	public void reset(String key, int value) {
		counts.put(key, value);
	}
}

/*
 * Stores the outcome of one call so that it can be replayed later. result() rethrows the stored
 * exception when there is one; otherwise it returns the stored value, which may be null.
 */
package com.calmeto.g3.utils.cache.config;

/**
 * 缓存的一次调用结果：返回值或抛出的异常
 */
public class CachedResult {

	private final Object result;

	private final Throwable exception;

	CachedResult(Object result, Throwable exception) {
		this.result = result;
		this.exception = exception;
	}

	public Object getResult() {
		return result;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * 重放这次调用：有异常则抛出，否则返回结果
	 */
	public Object result() throws Throwable {
		if (exception != null) {
			throw exception;
		}
		return result;
	}
}

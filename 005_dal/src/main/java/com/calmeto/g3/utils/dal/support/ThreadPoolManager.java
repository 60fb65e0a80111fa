/*
 * Shares one fixed-size thread pool through a static instance. init must run before submitTask,
 * because the executor is only created there. destroy stops running tasks and drops queued ones.
 */
package com.calmeto.g3.utils.dal.support;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Description: 线程池管理类
 */
public class ThreadPoolManager {
	
	public static ThreadPoolManager instance = new ThreadPoolManager();

	/**
	 * 获取本类的实例
	 */
	public static ThreadPoolManager getInstance() {
		return instance;
	}
	
	private ExecutorService executor;
	
	private volatile boolean initialized;
	
	/**
	 * 初始化线程池管理器，单实例多次调用，实际仅第一次有效
	 */
	public void init(Integer maxThreadCount) {
		if(!initialized) {
			// A null count fails on unboxing and a count below 1 throws IllegalArgumentException,
			// so initialized stays false.
			executor = Executors.newFixedThreadPool(maxThreadCount);
			initialized = true;
		}
	}
	
	/**
	 * 提交一个异步任务至线程池
	 */
	@SuppressWarnings("rawtypes")
	public Future<?> submitTask(Callable callable) {
		return executor.submit(callable);
	}
	
	/**
	 * 销毁本线程池管理器
	 */
	public void destroy() {
		if(initialized) {
			executor.shutdownNow();
		}
	}
}

/*
 * Keeps an ordered list of interceptors and passes a target through each one's wrap in insertion
 * order. Each wrap receives the previous result, so the interceptor added last is applied last.
 */
package com.calmeto.g3.utils.dal.interceptor;

import java.util.ArrayList;
import java.util.List;

/**
 * DAL拦截器链(仿照mybatis插件实现)
 * 
 */
public class InterceptorChain {

	private final List<DALInterceptor> interceptors = new ArrayList<DALInterceptor>();

	/**
	 * An empty chain returns the target unchanged.
	 */
	public Object wrapAll(Object target) {
		for (DALInterceptor inter : interceptors) {
			target = inter.wrap(target);
		}
		return target;
	}

	/**
	 * 添加拦截器
	 * 
	 * @param interceptor
	 */
	public void addInterceptor(DALInterceptor interceptor) {
		interceptors.add(interceptor);
	}
}

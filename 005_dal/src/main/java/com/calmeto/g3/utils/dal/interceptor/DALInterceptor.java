package com.calmeto.g3.utils.dal.interceptor;

/**
 * DAL拦截器(仿照mybatis插件实现)
 * 
 */
public interface DALInterceptor {
	/**
	 * 拦截
	 * 
	 * @param invocation
	 * @return
	 * @throws Throwable
	 */
	Object intercept(Invocation invocation) throws Throwable;

	/**
	 * 包装(采用java动态代理实现)
	 * 
	 * @param target
	 * @return
	 */
	Object wrap(Object target);

}

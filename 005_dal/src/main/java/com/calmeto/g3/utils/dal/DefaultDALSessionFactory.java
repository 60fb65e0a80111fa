/*
 * Hands out sessions over one shared DALConfiguration. Each createSession call builds a new
 * DefaultDALSession bound to the given DataSource and returns it behind a dynamic proxy
 * implementing DALSession, with DALSessionProxy receiving every call.
 */
package com.calmeto.g3.utils.dal;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.support.ThreadPoolManager;

import java.lang.reflect.Proxy;

import javax.sql.DataSource;

public class DefaultDALSessionFactory implements DALSessionFactory {
	private DALConfiguration config;
	
	public DefaultDALSessionFactory(DALConfiguration config) {
		this.config = config;
	}
	
	/**
	 * 将传入的DataSource绑定到新会话(共享的配置不变), 并返回经DALSessionProxy代理的会话
	 */
	@Override
	public DALSession createSession(DataSource dataSource) {
		return (DALSession) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), 
				new Class[] { DALSession.class }, new DALSessionProxy(new DefaultDALSession(config, dataSource)));
	}

	@Override
	public DALConfiguration getDALConfiguration() {
		return config;
	}

	@Override
	public void destroy() {
		// The unit-of-work factory is destroyed before the shared thread pool.
		this.config.getUnitOfWorkFactory().destroy();
		ThreadPoolManager.getInstance().destroy();
	}

}

/*
 * Invocation handler for a dynamic DALSession proxy that forwards each call to the wrapped
 * session.
 */
package com.calmeto.g3.utils.dal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * DALSession的动态代理, 将调用转给DefaultDALSession, 并抛出其原始异常
 */
public class DALSessionProxy implements InvocationHandler {
	private DALSession session;

	public DALSessionProxy(DALSession session) {
		this.session = session;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(session, args);
		} catch (InvocationTargetException e) {
			// Callers see the exception the session itself threw, not the reflective
			// InvocationTargetException wrapper.
			throw e.getTargetException();
		}
	}
}

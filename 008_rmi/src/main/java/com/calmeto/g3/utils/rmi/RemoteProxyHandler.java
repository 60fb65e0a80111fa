/*
 * Forwards each proxied call to a wrapped target reflectively and translates what the target
 * throws, so remote failures reach the caller as the project's own exception types.
 */
package com.calmeto.g3.utils.rmi;

import com.calmeto.g3.utils.common.exception.YeepayBizException;
import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RemoteProxyHandler implements InvocationHandler {
	private static Logger logger=LoggerFactory.getLogger(RemoteProxyHandler.class);

	private Object target;

	public RemoteProxyHandler(Object target) {
		this.target = target;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		Object result = null;
		try {
			// Only exceptions thrown by the target arrive wrapped in InvocationTargetException;
			// reflection errors such as IllegalAccessException propagate unchanged.
			result = method.invoke(this.target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			String orgExceptionInfo = "orgExceptionType:" + cause.getClass() + ";orgExceptionInfo:" + cause.getMessage();
			logger.error("远程调用失败:"+orgExceptionInfo,e);
			if(cause instanceof YeepayBizException){
				YeepayBizException bizException = (YeepayBizException)cause;
				throw bizException.upcasting();
			}
			// The equals check matches the exact runtime exception class, not its subclasses; any
			// other cause becomes a new runtime exception whose message records the original type
			// and message, with the original stack trace and class name copied over.
			if(cause.getClass().equals(YeepayRuntimeException.class)) {
				throw cause;
			} else {
				YeepayRuntimeException re = new YeepayRuntimeException(orgExceptionInfo, new Object[0]);
				re.setStackTrace(cause.getStackTrace());
				re.setRealClassName(cause.getClass().getName());
				throw re;
			}
		}
		return result;
	}

}

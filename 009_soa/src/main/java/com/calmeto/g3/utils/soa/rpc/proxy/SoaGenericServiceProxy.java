/*
 * Wraps one SoaGenericService instance behind a JDK dynamic proxy of a sub-interface. getService
 * accepts only an interface that directly extends SoaGenericService and returns null otherwise.
 * invoke forwards only methods declared on SoaGenericService itself and unwraps reflective
 * failures, so callers see the target's own exception.
 */
package com.calmeto.g3.utils.soa.rpc.proxy;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;
import com.calmeto.g3.utils.soa.service.SoaGenericService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SoaGenericServiceProxy implements InvocationHandler {

    private SoaGenericService soaGenericService;

    public SoaGenericServiceProxy(SoaGenericService soaGenericService) {
        this.soaGenericService = soaGenericService;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only an exact match on the declaring class passes. Methods added by the sub-interface,
        // and Object methods such as toString or hashCode, fall through to the runtime exception.
        if (method.getDeclaringClass().equals(SoaGenericService.class)) {
            try {
                return method.invoke(soaGenericService, args);
            } catch (InvocationTargetException e) {
                // Rethrows the exception the target threw, not the reflection wrapper.
                throw e.getTargetException();
            }
        } else {
            throw new YeepayRuntimeException("代理对象不支持接口SOAGenericService以外的方法");
        }
    }

    public <T> T getService(Class<T> type) {
        if (type.isInterface() && isSoaGenericService(type)) {
            return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, this);
        }
        return null;
    }

    /**
     * Only direct superinterfaces are checked, so an interface that extends SoaGenericService
     * through another interface returns false.
     */
    private Boolean isSoaGenericService(Class clazz) {
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null && interfaces.length > 0) {
            for (Class perInterface : interfaces) {
                if (perInterface.equals(SoaGenericService.class)) {
                    return true;
                }
            }
        }
        return false;
    }

}

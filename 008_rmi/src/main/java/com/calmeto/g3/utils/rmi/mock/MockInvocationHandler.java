/*
 * Answers calls on a mock service proxy by evaluating the OGNL expression that MockProxyConfig
 * maps to the call, with the call's arguments put into the context under "args". A Throwable
 * result is thrown, and any other non-null result is returned.
 */
package com.calmeto.g3.utils.rmi.mock;

import com.calmeto.g3.utils.common.OgnlUtils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MockInvocationHandler implements InvocationHandler {

    private MockProxyConfig config;
    /**
     * The interface the proxy stands for, used to build lookup keys instead of the proxy's
     * generated class.
     */
    private Class serviceClass;

    public MockInvocationHandler(MockProxyConfig config, Class serviceClass) {
        this.config = config;
        this.serviceClass = serviceClass;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        String expression = config.getMockExpression(serviceClass, method, args);
        // With no answer a primitive return type gets its default value, as a proxy cannot return null for it.
        Class returnType = method.getReturnType();
        // A one-element array of a primitive type holds that type's default, so an int method gets
        // 0 and a boolean method gets false; void and reference types get null.
        Object none = returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : null;
        if (expression == null) {
            return none;
        }
        Map context = new HashMap();
        context.put("args", args);
        // No root object is given, so the expression works only from the args entry in the
        // context.
        Object result = OgnlUtils.executeExpression(expression, context, null);
        // A null result also falls back to the default, so an expression yielding null on an int
        // method returns 0.
        if (result == null) {
            return none;
        }
        // An expression can make the mock fail by evaluating to an exception instance.
        if (result instanceof Throwable) {
            throw (Throwable) result;
        } else {
            return result;
        }
    }

}

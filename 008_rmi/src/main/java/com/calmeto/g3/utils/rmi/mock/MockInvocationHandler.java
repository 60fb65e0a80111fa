package com.calmeto.g3.utils.rmi.mock;

import com.calmeto.g3.utils.common.OgnlUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MockInvocationHandler implements InvocationHandler {

    private MockProxyConfig config;
    private Class serviceClass;

    public MockInvocationHandler(MockProxyConfig config, Class serviceClass) {
        this.config = config;
        this.serviceClass = serviceClass;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        String expression = config.getMockExpression(serviceClass, method, args);
        if (expression == null) {
            return null;
        }
        Map context = new HashMap();
        context.put("args", args);
        Object result = OgnlUtils.executeExpression(expression, context, null);
        if (result == null) {
            return null;
        }
        if (result instanceof Throwable) {
            throw (Throwable) result;
        } else {
            return result;
        }
    }

}

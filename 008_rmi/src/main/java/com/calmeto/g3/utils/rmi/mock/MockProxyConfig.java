/*
 * Looks up a mock expression for a method call in a key-to-expression map, loaded by default from
 * devcfg/rmimock.properties. Six candidate keys are built from most to least specific: the full or
 * simple interface name, then the method name followed by the actual argument values, by the
 * parameter simple type names, or by nothing. The first key that has a mapping wins.
 */
package com.calmeto.g3.utils.rmi.mock;

import com.calmeto.g3.utils.common.CommonUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MockProxyConfig {
    /**
     * Keys are the candidate call names and values are the expressions; the map is used as given.
     */
    private Map<String, String> mapping;

    public static MockProxyConfig loadConfig() {
        return new MockProxyConfig(CommonUtils.loadProps("devcfg/rmimock.properties"));
    }

    public MockProxyConfig(Map mapping) {
        this.mapping = mapping;
    }

    public String getMockExpression(Class clz, Method method, Object[] args) {
        Class[] paramTypes = method.getParameterTypes();
        // Example: find(String, int) becomes "String,int" once the trailing comma is cut off.
        String paramsStr = "";
        for (Class paramClz : paramTypes) {
            paramsStr += paramClz.getSimpleName() + ",";
        }
        if (paramsStr.length() > 0) {
            paramsStr = paramsStr.substring(0, paramsStr.length() - 1);
        }

        String argStr = "";
        // A JDK proxy passes null args for a method with no parameters, which leaves empty
        // parentheses.
        if (args != null) {
            for (Object arg : args) {
                if (arg != null) {
                    argStr += arg.toString() + ",";
                } else {
                    argStr += ",";
                }
            }

            if (argStr.length() > 0) {
                argStr = argStr.substring(0, argStr.length() - 1);
            }
        }

        String fullClassName = clz.getName();
        String simpleClassName = clz.getSimpleName();
        String fullMethodNameWithArgs = method.getName() + "(" + argStr + ")";
        String fullMethodName = method.getName() + "(" + paramsStr + ")";
        String simpleMethodName = method.getName();

        List<String> names = new ArrayList<String>();
        // For com.x.Svc.find("a", 3), the keys in order are com.x.Svc.find(a,3),
        // com.x.Svc.find(String,int), com.x.Svc.find, then the same three with Svc in place of
        // com.x.Svc.
        names.add(fullClassName + "." + fullMethodNameWithArgs);
        names.add(fullClassName + "." + fullMethodName);
        names.add(fullClassName + "." + simpleMethodName);

        names.add(simpleClassName + "." + fullMethodNameWithArgs);
        names.add(simpleClassName + "." + fullMethodName);
        names.add(simpleClassName + "." + simpleMethodName);

        // 接口名、方法签名、表达式的大小写是否敏感？
        String result = null;
        // After the first hit, result stays set, so list order alone decides priority; a call with
        // no matching key returns null.
        for (String name : names) {
            if (result == null) {
                result = mapping.get(name);
            }
        }
        return result;
    }
}

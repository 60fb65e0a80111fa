/*
 * Turns a servlet request's parameters into the argument array for a reflective call of a service
 * method. Parameters named arg0, arg1 and so on are matched by position and converted by one
 * shared Jackson mapper, which the static block configures once; servlet request and response
 * parameters get the live objects instead.
 */
package com.calmeto.g3.utils.soa.rpc.protocol.json.dataBinder;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 表单参数绑定类
 *
 */
public class MVCDataBinder {

    /**
     * Shared by every call, so its settings are made only once, in the static block.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Same date pattern as JsonDataBinder.
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        // A single request value may fill an array or collection parameter.
        objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
    }

    /**
     * 按参数顺序 arg0, arg1 ... 从请求参数中取值并转换为方法参数类型；请求和响应类型的参数直接传入
     */
    public static Object[] resolveMVCArgument(HttpServletRequest request, HttpServletResponse response, Method method) {
        Class<?>[] paramClasses = method.getParameterTypes();
        // The generic types keep type arguments such as List<Long>, so conversion aims at the full
        // declared type, while the raw classes above drive the servlet checks.
        Type[] paramTypes = method.getGenericParameterTypes();
        Object[] args = new Object[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++) {
            if (ServletRequest.class.isAssignableFrom(paramClasses[i])) {
                args[i] = request;
                continue;
            }
            if (ServletResponse.class.isAssignableFrom(paramClasses[i])) {
                args[i] = response;
                continue;
            }
            // A missing parameter stays null; several values bind to an array or collection.
            String[] values = request.getParameterValues("arg" + i);
            if (values == null) {
                continue;
            }
            // One value goes in as a plain string so a scalar parameter converts directly: arg0=5
            // gives "5" for a String parameter, while arg0=1&arg0=2 passes a two-element array for
            // a list.
            Object value = values.length == 1 ? values[0] : values;
            args[i] = objectMapper.convertValue(value, objectMapper.constructType(paramTypes[i]));
        }
        return args;
    }

}

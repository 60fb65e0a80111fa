/*
 * Converts a JSON object of positional arguments into an Object[] that matches a reflected
 * method's generic parameter types. The Reader and String overloads parse their input into a Map
 * with the shared static ObjectMapper and then delegate to the Map overload. That overload writes
 * each "argN" value back to JSON text and reads it again as the declared parameter type. The date
 * format set in the static block applies to every conversion, since all of them share the one
 * mapper.
 */
package com.calmeto.g3.utils.soa.rpc.protocol.json.dataBinder;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calmeto.g3.utils.common.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * json 参数绑定类
 *
 */
public class JsonDataBinder {
    /**
     * jakcson工具类
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Every Date handled by the shared mapper is written and parsed as text in this pattern.
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * 按参数顺序 arg0, arg1 ... 从 json 参数中取值并转换为方法参数类型
     */
    public static Object[] resolveJsonArgument(Map<String, Object> jsonParamMap, Method method) throws IOException {
        // A null or empty map returns null rather than an array, even for a method that takes
        // parameters, so callers must check for null.
        if (jsonParamMap == null || jsonParamMap.size() < 1) {
            return null;
        }
        Type[] paramTypes = method.getGenericParameterTypes();
        Object[] args = initDefaultArgs(paramTypes.length);
        for (int i = 0; i < paramTypes.length; i++) {
            // Keys are positional, not parameter names: for a method (String, int) the map must
            // hold "arg0" and "arg1".
            String paramName = "arg" + i;
            Object paramValue = jsonParamMap.get(paramName);
            // The first parse only produced maps, lists and scalars, so the value is serialized
            // again to let Jackson rebind it to the real type, e.g. a list of maps becoming a List
            // of a bean type.
            String paramJson = objectMapper.writeValueAsString(paramValue);
            if (StringUtils.isBlank(paramJson)) {
                args[i] = null;
            } else {
                // The generic Type keeps type arguments such as List<String>, so element types are
                // bound as well.
                args[i] = objectMapper.readValue(paramJson, getJavaType(paramTypes[i]));
            }
        }
        return args;
    }

    private static Object[] initDefaultArgs(int length) {
        Object[] result = new Object[length];
        for (int i = 0; i < length; i++) {
            result[i] = null;
        }
        return result;
    }

    public static Object[] resolveJsonArgument(Reader reader, Method method) throws IOException {
        return resolveJsonArgument(objectMapper.readValue(reader, Map.class), method);
    }

    public static Object[] resolveJsonArgument(String paramStr, Method method) throws IOException {
        return resolveJsonArgument(objectMapper.readValue(paramStr, Map.class), method);
    }

    private static JavaType getJavaType(Type type) {
        return objectMapper.constructType(type);
    }

}

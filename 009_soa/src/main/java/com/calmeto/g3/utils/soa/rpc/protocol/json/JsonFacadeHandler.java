/*
 * Maps HTTP requests onto the methods of one service object and returns their results as JSON
 * text. At construction, each method declared by the class is indexed by its name, or by a
 * non-blank Alias value, and its parameter types are checked up front. A repeated key or an
 * unsupported parameter type makes the constructor throw. invoke takes the last URI segment as the
 * key, builds the arguments from the request and calls the method on the target object.
 */
package com.calmeto.g3.utils.soa.rpc.protocol.json;

import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.annotation.Alias;
import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;
import com.calmeto.g3.utils.common.json.JSONUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.rpc.protocol.json.dataBinder.JsonDataBinder;
import com.calmeto.g3.utils.soa.rpc.protocol.json.dataBinder.MVCDataBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JsonFacadeHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(JsonFacadeHandler.class);
	private Object targetObject;
	private Class<?> targetClass;
	private Map<String, Method> methodMap = new HashMap<String, Method>();

	public JsonFacadeHandler(Object targetObject, Class<?> targetClass) {
		this.targetObject = targetObject;
		this.targetClass = targetClass;
		initMethods(targetClass);
	}

	public String invoke(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(request.getRequestURI());
		}
		// For a URI such as /app/com.x.Foo/query, the key looked up is query.
		Method method = this.getMethod(StringUtils.substringAfterLast(request.getRequestURI(), "/"));
		// uri中未指定方法名称
		if (method == null) {
			throw new YeepayRuntimeException("请求uri不合法，未指定调用方法");
		}
		
		if (method.getParameterTypes() != null && method.getParameterTypes().length > 0) {
			// contentType为application/json
			String contentType = request.getContentType();
			String[] jsonArgs = request.getParameterValues("_jsonArgs");
			Object[] args;
			// Arguments come from the first source that applies: the body, read as UTF-8, when the
			// content type is exactly application/json (case is ignored, but
			// application/json;charset=UTF-8 does not match); otherwise the first _jsonArgs
			// parameter value; otherwise servlet-style parameter binding.
			if ("application/json".equalsIgnoreCase(contentType)) {
				Reader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
				args = JsonDataBinder.resolveJsonArgument(reader, method);
			} else if (jsonArgs != null && jsonArgs.length > 0) {
				args = JsonDataBinder.resolveJsonArgument(jsonArgs[0], method);
			} else {
				args = MVCDataBinder.resolveMVCArgument(request, response, method);
			}
			// Exceptions thrown by the target method reach the caller wrapped in an
			// InvocationTargetException.
			Object result = method.invoke(targetObject, args);
			return JSONUtils.toJsonString(result);
		} else {// 无参方法调用
			Object result = method.invoke(targetObject);
			return JSONUtils.toJsonString(result);
		}
	}
	
	private void initMethods(Class<?> targetClass){
		// Only methods declared on the class itself are indexed, so inherited methods cannot be
		// reached by URI.
		Method[] declaredMethods = targetClass.getDeclaredMethods();
		for (Method method : declaredMethods) {
			String methodName = method.getName();
			Alias alias = method.getAnnotation(Alias.class);
			if (alias != null && StringUtils.isNotBlank(alias.value())) {
				methodName = alias.value();
			}
			
			// An overload, or an alias equal to another method's key, fails here and aborts the
			// whole construction.
			if (methodMap.containsKey(methodName)) {
				LOGGER.error("SOa免Jar包依赖暂不支持重载，{0}", method.toString());
				throw new YeepayRuntimeException("SOa免Jar包依赖暂不支持重载，{0}", method.toString());
			}
			checkMethodParameterType(method);
			
			methodMap.put(methodName, method);
		}
	}

	/**
	 * Any parameter type whose class name starts with "com.calmeto", enums excepted, must have a
	 * public no-arg constructor. This is checked at export time rather than on the first request.
	 */
	private void checkMethodParameterType(Method method) {
		Class[] parameterTypes = method.getParameterTypes();
		// An empty parameter list asks getConstructor for the public no-arg constructor.
		Class[] empty = new Class[0];
		if (parameterTypes != null && parameterTypes.length > 0) {
			for (Class paramClazz : parameterTypes) {
				if (paramClazz.getName().startsWith("com.calmeto") && !paramClazz.isEnum()) {
					try {
						paramClazz.getConstructor(empty);
					} catch (NoSuchMethodException e) {
						LOGGER.error("类{0}没有public无参构造方法", paramClazz.getName());
						throw new YeepayRuntimeException("类{0}没有public无参构造方法", paramClazz.getName());
					}
				}
			}
		}
	}

	private Method getMethod(String methodName) {
		return methodMap.get(methodName);
	}

	public Object getTargetObject() {
		return targetObject;
	}

	public void setTargetObject(Object targetObject) {
		this.targetObject = targetObject;
	}

	public Class<?> getTargetClass() {
		return targetClass;
	}

	/**
	 * Changing the class here does not rebuild the method index, which still reflects the class
	 * passed to the constructor.
	 */
	public void setTargetClass(Class<?> targetClass) {
		this.targetClass = targetClass;
	}

}

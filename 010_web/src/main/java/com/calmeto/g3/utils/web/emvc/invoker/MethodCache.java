/*
 * Builds one named ArgumentCache per parameter from a method's parameter types and Param
 * annotations, then indexes them by name in declaration order. ArgumentsBean instances are later
 * created from that map. When the method takes no arguments, both the list and the map stay null,
 * so hasArgument returns false and createArgumentsBean passes null.
 */
package com.calmeto.g3.utils.web.emvc.invoker;

import com.calmeto.g3.utils.web.emvc.annotation.Param;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MethodCache {
	private Method method;
	private List<ArgumentCache> argumentList;
	private Map<String, ArgumentCache> argumentMap;

	public boolean hasArgument() {
		if (argumentList == null || argumentList.size() == 0)
			return false;
		else
			return true;
	}

	public ArgumentsBean createArgumentsBean() {
		return new ArgumentsBean(argumentMap);
	}

	public MethodCache(Method method, Class[] argTypes) {
		this.method = method;

		if (argTypes == null || argTypes.length == 0) {
			return;
		}

		int length = argTypes.length;

		Annotation[][] annotations2D = method.getParameterAnnotations();

		argumentList = new ArrayList<ArgumentCache>();

		// Holds the generic element class for each parameter; a null entry for a collection
		// parameter means no element type could be found.
		Class[] elementTypes = BeanAccessor.getMethodGenericParameterTypes(this.method);

		for (int i = 0; i < length; i++) {
			Class type = argTypes[i];
			String simpleName = toSimpleName(type);
			String paramName = null;

			ArgumentCache argumentCache = new ArgumentCache();
			argumentCache.setType(type);

			if (type.isArray()) {
				simpleName = toSimpleName(type.getComponentType());
				argumentCache.setComponentType(type.getComponentType());
			}

			// For collections, the generic element type sets the default name and the component
			// type, e.g. List<UserInfo> becomes "userInfo".
			if (BeanAccessor.isCollection(type)) {
				if (elementTypes[i] == null) {
					throw new RuntimeException("param collection must be generic");
				}

				simpleName = toSimpleName(elementTypes[i]);
				argumentCache.setComponentType(elementTypes[i]);
			}

			Annotation[] annotations = annotations2D[i];
			for (Annotation a : annotations) {
				if (a.annotationType().equals(Param.class)) {
					// Only one Param per parameter is allowed; a second one fails construction.
					if (paramName != null) {
						throw new RuntimeException("duplicate Param annotation !");
					}

					Param nameAnnotation = (Param) a;
					paramName = nameAnnotation.value();
				}
			}

			// 基本类型需要标注参数名
			if (BeanAccessor.isBasicType(type) && paramName == null) {
				throw new RuntimeException("basic param type must define Param annotation :" + type);
			}

			// Without Param, the name is the type's simple name with a lowercase first letter,
			// using the component or element type for arrays and collections.
			if (paramName == null) {
				paramName = simpleName;
			}

			argumentCache.setName(paramName);
			argumentList.add(argumentCache);
		}

		// 转换成map，并对名称进行重复性检查
		argumentMap = new LinkedHashMap<String, ArgumentCache>();
		for (ArgumentCache argument : argumentList) {
			String name = argument.getName();
			// Two parameters of the same type without Param both get the same default name, and
			// construction fails here.
			if (argumentMap.containsKey(name)) {
				throw new RuntimeException("duplicate param name : " + name);
			}

			argumentMap.put(name, argument);
		}
	}

	private String toSimpleName(Class type) {
		String simpleName = type.getSimpleName();
		simpleName = simpleName.substring(0, 1).toLowerCase() + simpleName.substring(1, simpleName.length());
		return simpleName;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

}

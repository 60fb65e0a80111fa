/*
 * Binds request parameters and uploaded files onto the arguments of a reflectively found action
 * method, then calls that method. getMethodCache finds and caches the single public
 * String-returning method of a given name on a class. prepareArguments sends each parameter name
 * through lookupProperty, which follows dotted paths and [n] indexes into nested beans, and
 * setPropertyValue converts the leaf values. Indexed values are gathered in ArraySetter objects
 * held by the InvokeContext, and they become arrays or lists only after every name is processed.
 * Most binding failures are recorded in the context rather than thrown, and invoke then calls the
 * method with the resulting array.
 */
package com.calmeto.g3.utils.web.emvc.invoker;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionMethodInvoker {

	private static Logger logger = LoggerFactory.getLogger(ActionMethodInvoker.class);
	
	/**
	 * Keyed by the fully qualified class name, a dot and the method name, for example
	 * "a.b.UserAction.save".
	 */
	private static Map<String,MethodCache> methodCacheMap = new ConcurrentHashMap<String,MethodCache>();
	
	/**
	 * 调用目标执行方法
	 * @param target 调用对象
	 * @param methodCache 方法
	 * @param args 参数数组
	 * @return
	 * @throws Exception 
	 */
	public static String invoke(Object target,MethodCache methodCache,Object[] args) throws Exception{
		// The String cast relies on getMethodCache accepting only String return types; a null
		// return passes through as null.
		Method targetMethod = methodCache.getMethod();
        try {
        	return (String) targetMethod.invoke(target, args);
		} catch (SecurityException e) {
			// Reflection failures such as a wrong target, wrong argument count or types, or no
			// access are wrapped with the original as the cause.
			throw new RuntimeException("Method: invokeMethodoccur error", e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Method: invokeMethodoccur error", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Method: invokeMethodoccur error", e);
		} catch (InvocationTargetException e) {
			// The action's own exception is rethrown as is, so callers see it directly; Errors and
			// other Throwables are wrapped instead.
			Throwable t = e.getCause();
			if(t instanceof Exception){
				throw (Exception)t;
			}
			throw new RuntimeException("occur error : "+e.getMessage(),e);
		}
	}
	
	/**
	 * 获取目标方法的参数对象数组
	 * @param methodCache
	 * @param params
	 * @param files
	 * @param context
	 * @return
	 */
	public static Object[] prepareArguments(MethodCache methodCache , Map<String ,Object> params , Map<String ,Object> files , InvokeContext context){
		// A parameterless method gets null, which Method.invoke accepts as an empty argument list.
		if(!methodCache.hasArgument()){
			return null;
		}
		
		ArgumentsBean argumentsBean = methodCache.createArgumentsBean();
		
		for(String paramName:params.keySet()){
			Object value = params.get(paramName);
			// Marks the request parameter being bound; the debug log in setPropertyValue reads it
			// back through getCurrentArgumentName.
			context.setCurrentArgument(paramName, null, value);
			lookupProperty(argumentsBean, paramName, value, context);
		}
		
		// Files are bound after the ordinary parameters, so a file entry with the same name as a
		// parameter is applied last.
		if(files!=null&&files.size()>0){
			for(String paramName:files.keySet()){
				Object value = files.get(paramName);
				context.setCurrentArgument(paramName, null, value);
				lookupProperty(argumentsBean, paramName, value, context);
			}
		}
		
		//处理数组和集合
		if(context.getArraySetters()!=null){
			// This runs only after every name is bound, because the indexed values of one property
			// arrive as separate names (ids[0], ids[1]) and must all be collected before the array
			// or list is built and assigned.
			for(ArraySetter setter:context.getArraySetters().values()){
				Object value=null;
				try {
					value = BeanAccessor.convertCollection(setter.getType(), setter.getComponentType(), setter.getValues());
				} catch (Exception e) {
					// The error is recorded and value stays null, and the next line still assigns
					// that null.
					context.addError(ArgumentErrorType.VALUECONVERTFAIL, "can not conver param to collection, message : "+e.getMessage());
				}
				BeanAccessor.setProperty(setter.getTarget(), setter.getPropertyName(), value, context);
			}
		}
		
		//对象参数为空时检查
		for(String key:argumentsBean.getArgumentsCache().keySet()){
			// Only parameter-level slots are checked here. A primitive parameter left null would
			// make Method.invoke throw, so it is reported as NOTNULL, while null object parameters
			// are allowed.
			if(argumentsBean.getProperty(key)==null){
				if(argumentsBean.getPropertyType(key).isPrimitive()){
					context.addError(ArgumentErrorType.NOTNULL, "primitive arguement must be specified",key,null);
				}
			}
		}
        
		// The order follows the iteration order of the argument cache map, and Method.invoke reads
		// the array by position.
		return argumentsBean.toArguments();
	}
	
	public static MethodCache getMethodCache(Class clz,String methodName){
		
		String className = clz.getName();
		String methodCacheKey = className+"."+methodName;
		MethodCache methodCache = methodCacheMap.get(methodCacheKey);
		if(methodCache==null){
			Method targetMethod=null;

			// Only public methods, including inherited ones, are searched. Overloads share a name,
			// so save(User) and save(User,int) together throw the duplicate error.
			Method[] methods = clz.getMethods();
			for(Method method:methods){
				if(method.getName().equals(methodName)){
					if(targetMethod!=null){
						throw new RuntimeException("duplicate action method : "+methodName);
					}
					targetMethod = method;
					continue;
				}
			}
			if(targetMethod==null){
				throw new RuntimeException("execute method not found : "+methodName);
			}
			// The match is exact, so a method declared to return Object or void is rejected.
			if(!targetMethod.getReturnType().equals(String.class)){
				throw new RuntimeException("invalid action method return type : required[java.lang.String] currenttype["+targetMethod.getReturnType()+"]");
			}
			
			//转换参数类型，目标执行参数一定不存在泛型参数
			Class[] argTypes = targetMethod.getParameterTypes();
			
			// Only a method that passes every check is cached, so a failing lookup repeats its
			// search and fails again on each call.
			methodCache = new MethodCache(targetMethod, argTypes);
			methodCacheMap.put(methodCacheKey, methodCache);
			return methodCache;
		}
		return methodCache;
	}
	
	/**
	 * 递归查找对应的属性
	 * @param bean
	 * @param propertyName
	 * @param value
	 * @return
	 */
	private static boolean lookupProperty(Object bean , String propertyName ,Object value , InvokeContext context){
		
		// index<=0 covers both no dot (-1) and a leading dot (0), and the whole name is then bound
		// as a leaf; for example "age" goes straight to setPropertyValue.
		int index = propertyName.indexOf(".");
		if(index<=0||index==propertyName.length()){
			return setPropertyValue(bean, propertyName , value ,context);
		}
		
		//有属性路径分割符
		String firstPropertyName = propertyName.substring(0, index);
		// Only the first dot splits the name: "user.address.city" becomes "user" and
		// "address.city", and the rest recurses.
		String subPropertyName = propertyName.substring(index+1 , propertyName.length());
		
		//判断是否为数组属性
		if(isArrayProperty(firstPropertyName)){
			ArrayProperty arrayProperty = parseArrayProperty(firstPropertyName);
			return lookupArrayProperty(arrayProperty, bean, subPropertyName ,value , context);
		}
		
		//尝试获取类型，是否存在对应属性
		Class propertyType = BeanAccessor.getPropertyType(bean, firstPropertyName);
		if(propertyType==null){
			context.addError(ArgumentErrorType.NOPROPERTY, null);
			return false;
		}
		
		context.addToPath(firstPropertyName);
		
		//基本类型或集合属性无法继续向下设置子属性
		if(BeanAccessor.isBasicType(propertyType)||BeanAccessor.isArrayOrCollection(propertyType)){
			context.addError(ArgumentErrorType.TYPEMISMATCH, "can not set property to target type : "+propertyType);
			return false;
		}
		
		//是否已存在？
		Object subBean = BeanAccessor.getProperty(bean, firstPropertyName, propertyType);
		if(subBean==null){
			try {
				// This needs an accessible no-arg constructor. The new object is attached before
				// recursing, so later names with the same prefix find it.
				subBean = BeanAccessor.createBeanInstance(propertyType);
			} catch (Exception e) {
				context.addError(ArgumentErrorType.CREATEINSTANCEFAIL, "create instance of class["+propertyType+"] fail, msg : "+e.getMessage());
				return false;
			}
			if(!BeanAccessor.setProperty(bean, firstPropertyName, subBean ,context)){
				return false;
			}
		}
		
		//下层处理
		return lookupProperty(subBean,subPropertyName,value,context);
	}
	
	/**
	 * 处理数组属性（一级数组）
	 * @param arrayProperty
	 * @param bean
	 * @param propertyName
	 * @param value
	 * @return
	 */
	private static boolean lookupArrayProperty(ArrayProperty arrayProperty , Object bean , String propertyName , Object value , InvokeContext context){
		
		context.addToPath(arrayProperty.getPath());
		
		//取当前数组属性的设置器，不存在则创建
		ArraySetter arraySetter = context.getArraySetter();
		if(arraySetter==null){
			Class propertyType = BeanAccessor.getPropertyType(bean, arrayProperty.getName());
			if(propertyType==null){
				context.addError(ArgumentErrorType.NOPROPERTY, null);
				return false;
			}
			if(!BeanAccessor.isArrayOrCollection(propertyType)){
				context.addError(ArgumentErrorType.TYPEMISMATCH, "property["+arrayProperty.getName()+"] is not array or collection");
				return false;
			}
			
			//尝试取对象的数组类型
			Class componentType = BeanAccessor.getArrayComponentType(bean, arrayProperty.getName(), propertyType);
			arraySetter = new ArraySetter(bean,arrayProperty.getName(),propertyType,componentType);
			context.addArraySetter(arraySetter);
		}
		
		// For "items[1].name", element 1 is created the first time, and addValue pads index 0 with
		// null; a later "items[1].code" reuses that element.
		Object arrayObject = arraySetter.getValue(arrayProperty.getIndex());
		if(arrayObject==null){
			try {
				arrayObject = BeanAccessor.createBeanInstance(arraySetter.getComponentType());
			} catch (Exception e) {
				context.addError(ArgumentErrorType.CREATEINSTANCEFAIL, "create instance of class["+arraySetter.getComponentType()+"] fail, msg : "+e.getMessage());
				return false;
			}
			arraySetter.addValue(arrayProperty.getIndex(), arrayObject);
		}
		
		// The remaining path is bound on the element itself, not on the list.
		return lookupProperty(arrayObject, propertyName, value,context);
	}
	
	/**
	 * 设置属性值
	 * @param bean
	 * @param propertyName
	 * @param value
	 * @return
	 */
	private static boolean setPropertyValue(Object bean , String propertyName , Object value ,InvokeContext context){
		context.addToPath(propertyName);
		logger.debug("inject param value, paramName[" + context.getCurrentArgumentName()+ "] propertyPath["+context.getCurrentPath()+"] propertyName[" + propertyName + "] value["+value+"]");
		// A null value leaves the property untouched and counts as success.
		if(value==null){
			return true;
		}
		
		// For an indexed leaf such as "ids[0]", the converted element goes into an ArraySetter,
		// and prepareArguments assigns the real array or list later.
		if(isArrayProperty(propertyName)){
			// Each index takes one value, so a multi-valued parameter is rejected.
			if(value.getClass().isArray()){
				context.addError(ArgumentErrorType.TYPEMISMATCH, "param can not be array");
				return false;
			}
			ArrayProperty arrayProperty = parseArrayProperty(propertyName);
			propertyName = arrayProperty.getName();
			ArraySetter arraySetter = context.getArraySetter();
			Class componentType = null;
			if(arraySetter==null){
				Class propertyType = BeanAccessor.getPropertyType(bean, propertyName);
				if(propertyType==null){
					context.addError(ArgumentErrorType.NOPROPERTY, null);
					return false;
				}
				if(!BeanAccessor.isArrayOrCollection(propertyType)){
					context.addError(ArgumentErrorType.VALUECONVERTFAIL, "can not conver param to type:"+ propertyType);
					return false;
				}
				
				//取数组属性的类型，数组Array.get(obj,index)和list都支持，转换时再作区分
				componentType = BeanAccessor.getArrayComponentType(bean, propertyName, propertyType);
				//对于数组内，只支持简单类型的转换
				if(!BeanAccessor.isBasicType(componentType)){
					context.addError(ArgumentErrorType.VALUECONVERTFAIL, "can not conver param to type:"+componentType);
					return false;
				}
				arraySetter = new ArraySetter(bean,propertyName,propertyType,componentType);
				context.addArraySetter(arraySetter);
			}else{
				componentType = arraySetter.getComponentType();
			}
			Object arrayValue = null;
			try {
				arrayValue = BeanAccessor.convertValue(componentType, value);
			} catch (Exception e) {
				context.addError(ArgumentErrorType.VALUECONVERTFAIL, "can not conver param to type:"+ componentType+", message : "+e.getMessage());
				return false;
			}
			arraySetter.addValue(arrayProperty.getIndex(), arrayValue);
			return true;
		}
		
		Class propertyType = BeanAccessor.getPropertyType(bean, propertyName);
		if(propertyType==null){
			context.addError(ArgumentErrorType.NOPROPERTY, null);
			return false;
		}
		
		Object newValue = null;
		//转换值
		//array,转换String[]
		if(BeanAccessor.isArrayOrCollection(propertyType)){
			//尝试取数组类型
			Class componentType = BeanAccessor.getArrayComponentType(bean, propertyName, propertyType);
			//对于数组内，只支持简单类型的转换
			if(!BeanAccessor.isBasicType(componentType)){
				context.addError(ArgumentErrorType.VALUECONVERTFAIL, "can not conver param to type:"+componentType);
				return false;
			}
			
			try {
				newValue = convertToCollection(propertyType, componentType, value);
			} catch (Exception e) {
				context.addError(ArgumentErrorType.VALUECONVERTFAIL, "can not conver param to array, componentType:"+ componentType+", message :"+e.getMessage());
				return false;
			}
		}else{
			//普通，仅支持非数组对象属性，转换
			
			//如果是数组，则一定会失败，String[]
			if(value instanceof String[]){
				context.addError(ArgumentErrorType.TYPEMISMATCH, "param can not be array");
				return false;
			}
			
			// Only basic types convert from text; a bean-typed property has to be filled through
			// dotted names.
			if(!BeanAccessor.isBasicType(propertyType)){
				context.addError(ArgumentErrorType.VALUECONVERTFAIL, "can not conver param to type:"+propertyType);
				return false;
			}
			try {
				newValue = BeanAccessor.convertValue(propertyType, value);
			} catch (Exception e) {
				context.addError(ArgumentErrorType.VALUECONVERTFAIL, "can not conver param to type:"+ propertyType+", message :"+e.getMessage());
				return false;
			}
		}
		return BeanAccessor.setProperty(bean, propertyName, newValue,context);
	}
	
	/**
	 * Any value other than a String or String[], for example an uploaded file, throws, and
	 * setPropertyValue records that as VALUECONVERTFAIL.
	 */
	private static Object convertToCollection(Class type , Class componentType , Object value){
		if(value==null){
			return null;
		}
		List values = new ArrayList();
		if(value instanceof String[]){
			for(String str:(String[])value){
				values.add(BeanAccessor.convertValue(componentType, str));
			}
		}else if(value instanceof String){
			values.add(BeanAccessor.convertValue(componentType, value));
		}else{
			throw new RuntimeException("cant't convert to array or collection, componType : "+componentType+", value : "+value);
		}
		return BeanAccessor.convertCollection(type, componentType, values);
	}
	
	private static boolean isArrayProperty(String propertyName){
		if(!propertyName.endsWith("]")){
			return false;
		}
		// Digits are required inside the final brackets: "ids[3]" matches, while "ids[]" and
		// "ids[x]" do not and are handled as plain names.
		return propertyName.matches("(?i).*\\[[0-9]+\\]");
	}
	
	private static ArrayProperty parseArrayProperty(String propertyName){
		// lastIndexOf splits off only the last index: "m[1][2]" gives the name "m[1]" and index 2.
		// An index beyond int range makes parseInt throw NumberFormatException to the caller.
		int i = propertyName.lastIndexOf("[");
		String name = propertyName.substring(0, i);
		String index_str = propertyName.substring(i+1,propertyName.length()-1);
		int index = Integer.parseInt(index_str);
		return new ArrayProperty(name,index);
	}
	
}

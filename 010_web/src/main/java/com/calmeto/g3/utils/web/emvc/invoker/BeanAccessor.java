/*
 * Reflection helpers for the argument binder: they sort types into basic, array-or-list and file
 * kinds, read and write properties, and convert raw request values. The property helpers serve an
 * ArgumentsBean directly and otherwise delegate to PropertyUtils.
 */
package com.calmeto.g3.utils.web.emvc.invoker;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.ConvertUtils;
import com.calmeto.g3.utils.common.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import org.springframework.core.ResolvableType;
import org.springframework.web.multipart.MultipartFile;

public class BeanAccessor {

	/**
	 * Number covers every boxed numeric type as well as BigDecimal and BigInteger; Boolean and
	 * Character need their own checks.
	 */
	public static boolean isPrimitiveOrWrapClass(Class clz){
		if(clz.isPrimitive()||Number.class.isAssignableFrom(clz)||Boolean.class.equals(clz)|| String.class.equals(clz)||Character.class.equals(clz)){
			return true;
		}else{
			return false;
		}
	}
	public static boolean isArrayOrCollection(Class clz){
		if(clz.isArray()||List.class.isAssignableFrom(clz)){
			return true;
		}
		return false;
	}
	public static boolean isCollection(Class clz){
		return List.class.isAssignableFrom(clz);
	}
	public static boolean isFile(Class clz){
		if(MultipartFile.class.isAssignableFrom(clz)||File.class.isAssignableFrom(clz)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Basic types are those converted straight from one value: primitives, wrappers, String,
	 * files, Date subtypes and enums.
	 */
	public static boolean isBasicType(Class clz){
		if(isPrimitiveOrWrapClass(clz)||isFile(clz)||Date.class.isAssignableFrom(clz)||clz.isEnum()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns null when the element type is unknown, such as for a raw List; List<String> gives
	 * String.class and int[] gives int.class.
	 */
	public static Class getArrayComponentType(Object obj,String propertyName,Class propertyType){
		if(obj instanceof ArgumentsBean){
			return ((ArgumentsBean)obj).getArrayComponentType(propertyName);
		}
		Class actualType = null;
		if(propertyType.isArray()){
			actualType = propertyType.getComponentType();
		}
		if(List.class.isAssignableFrom(propertyType)){
			Class[] clzs = PropertyUtils.getPropertyGenericActualTypes(obj.getClass(),propertyName);
			if(clzs!=null&&clzs.length==1){
				actualType = clzs[0];
			}
		}
		return actualType;
	}
	
	public static Class getPropertyType(Object obj,String propertyName){
		if(obj instanceof ArgumentsBean){
			return ((ArgumentsBean)obj).getPropertyType(propertyName);
		}
		return PropertyUtils.getPropertyType(obj.getClass(),propertyName);
	}
	
	public static Object createBeanInstance(Class beanClass) throws Exception{
		return beanClass.newInstance();
	}
	
	public static Object getProperty(Object obj,String propertyName,Class propertyType){
		if(obj instanceof ArgumentsBean){
			return ((ArgumentsBean)obj).getProperty(propertyName);
		}
		return PropertyUtils.getProperty(obj, propertyName);
	}
	
	/**
	 * Writing to an ArgumentsBean cannot fail. For other beans, a setter failure is recorded as
	 * NOSETTER, and false stops that name's binding.
	 */
	public static boolean setProperty(Object obj,String name,Object value,InvokeContext context){
		if(obj instanceof ArgumentsBean){
			((ArgumentsBean)obj).setProperty(name, value);
		}else{
			try {
				PropertyUtils.setProperty(obj, name, value);
			} catch (Exception e) {
				context.addError(ArgumentErrorType.NOSETTER, e.getMessage());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Array.set unboxes into primitive arrays, so a null gap in an int[] (only ids[0] and ids[2]
	 * sent) makes it throw. A list is returned as the collected ArrayList itself.
	 */
	public static Object convertCollection(Class type,Class componentType,List values){
		if(type.isArray()){
			Object arrObj = Array.newInstance(componentType,values.size());
			if(values!=null){
				for(int i=0;i<values.size();i++){
					Array.set(arrObj, i, values.get(i));
				}
				return arrObj;
			}
			return arrObj;
		}else{
			return values;
		}
	}
	
	/**
	 * There is one entry per parameter: List<Long> gives Long.class, and a type without exactly
	 * one type argument leaves null.
	 */
	public static Class[] getMethodGenericParameterTypes(Method method){
		Type[] genericParameterTypes = method.getGenericParameterTypes();
		int length = genericParameterTypes.length;
		Class[] result = new Class[length];
		
		for(int i=0;i<length;i++){
			Type type = genericParameterTypes[i];
			if(type instanceof ParameterizedType) {       
                ParameterizedType pt = (ParameterizedType) type;       
                Type[] types = pt.getActualTypeArguments();
                if(types!=null&&types.length==1){
                	result[i] = ResolvableType.forType(types[0]).resolve();
                }
            }   
		}
		
		return result;
	}
	
	/**
	 * The checks run in order: null, empty, upload targets, arrays. For example, Integer with "42"
	 * reaches ConvertUtils.convert.
	 */
	public static Object convertValue(Class toType , Object value){
		//null value
		if(value==null){
			return null;
		}
		if(toType==null){
			toType=String.class;
		}

		// empty value: String gets "", other types get null
		if(CheckUtils.isEmpty(value)){
			if(toType.equals(String.class)){
				return "";
			}
			return null;
		}

		// MULTIPART FILE
		if(MultipartFile.class.isAssignableFrom(toType)){
			if(value instanceof MultipartFile){
				return value;
			}else{
				throw new RuntimeException("can't convert to MultipartFile, value : "+value);
			}
		}

		// FILE
		if(File.class.isAssignableFrom(toType)){
			if(value instanceof MultipartFile){
				MultipartFile mfile = (MultipartFile)value;
				if(mfile.isEmpty()){
					return null;
				}
				File file;
				try {
					// The prefix is the upload's field name plus "_upload", which always meets
					// createTempFile's three-character minimum.
					file = File.createTempFile(mfile.getName() + "_upload", null);
					mfile.transferTo(file);
					return file;
				} catch (IOException e) {
					throw new RuntimeException("create temp file error : "+mfile.getName());
				}
			}else{
				throw new RuntimeException("can't convert to File, value : "+value);
			}
		}
		
		//Object[]
		if(value.getClass().isArray()){
			throw new RuntimeException("can't convert String[] to type : "+toType);
		}

		// Object
		return ConvertUtils.convert(toType, value.toString());
	}
	
}

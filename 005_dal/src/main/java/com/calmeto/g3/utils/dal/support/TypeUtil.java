package com.calmeto.g3.utils.dal.support;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.math.MathException;
import org.apache.commons.math.util.DefaultTransformer;
import org.apache.commons.math.util.NumberTransformer;

/**
 * 
 * <p>类型推导工具类</p>
 */
public class TypeUtil {
	
	/**
	 * 检验是否jdk提供的类型定义
	 * 
	 * @param object
	 * @return 是 true 不是 false
	 */
	public static boolean isJdkClass(Object object) {
		// The class must match exactly, so subclasses such as java.sql.Date do not count. A null
		// object throws NullPointerException.
		Class<?> c = object.getClass();
		if (c.equals(Byte.class) || c.equals(Character.class)
				|| c.equals(Short.class) || c.equals(Integer.class)
				|| c.equals(Long.class) || c.equals(Float.class)
				|| c.equals(Double.class) || c.equals(Boolean.class)
				|| c.equals(BigInteger.class) || c.equals(String.class)) {
			return true;
		} else if (c.equals(Date.class) || c.equals(Timestamp.class)
				|| c.equals(BigDecimal.class)) {
			return true;
		}
		return false;
	}

	/**
	 * 类型转换
	 * 
	 * @param type
	 * @param param
	 */
	public static Object getObject(Class<?> type, Object param) {
		// Types not listed, such as String or BigInteger, return param unchanged. Numbers are
		// parsed from toString, so "12" and 12 both give Integer 12.
		Object result = param;
		if (type.equals(Short.class)) {
			result = Short.parseShort(param.toString());
		} else if (type.equals(Integer.class)) {
			result = Integer.parseInt(param.toString());
		} else if (type.equals(Long.class)) {
			result = Long.parseLong(param.toString());
		} else if (type.equals(Float.class)) {
			result = Float.parseFloat(param.toString());
		} else if (type.equals(Double.class)) {
			result = Double.parseDouble(param.toString());
		} else if (type.equals(BigDecimal.class)) {
			result = getBigDecimal(param);
		} else if (type.equals(Date.class)) {
			// A Date, subclasses such as java.sql.Date included, passes through. Any other value is
			// parsed from its toString with the pattern below.
			if (!(param instanceof Date)) {
				result = getDate(param);
			}
		} else if (type.equals(Timestamp.class)) {
			if (!param.getClass().equals(Timestamp.class)) {
				result = getTimestamp(param);
			}
		}
		return result;
	}
	
	private static BigDecimal getBigDecimal(Object param){
		NumberTransformer numberTransformer = new DefaultTransformer();
		try {
			numberTransformer.transform(param);
			// Built from the text, so 12.34 stays 12.34 instead of its nearest double.
			return new BigDecimal(param.toString().trim());
		} catch (MathException e) {
			throw new RuntimeException("value[ " + param
					+ "] can not transform to BigDecimal type");
		}
	}
	
	private static Date getDate(Object param){
		// A new format is made on each call because SimpleDateFormat is not thread-safe.
		DateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return format.parse(param.toString());
		} catch (ParseException e) {
			throw new RuntimeException("value[ " + param
					+ "] can not transform to Date type");
		}
	}
	
	private static Timestamp getTimestamp(Object param){
		try {
			// A Date keeps its time. Other values are expected in the JDBC escape form
			// yyyy-[m]m-[d]d hh:mm:ss[.f...]. Any failure, including IllegalArgumentException,
			// becomes a RuntimeException.
			return param instanceof Date ? new Timestamp(((Date) param).getTime()) : Timestamp.valueOf(param.toString());
		} catch (Exception e) {
			throw new RuntimeException("value[ " + param
					+ "] can not transform to Timestamp type");
		}
	}
	
	/*
	 * Default value for countable types: 0 for numeric wrappers, BigDecimal.ZERO
	 * for BigDecimal, otherwise null (a null value included).
	 */
	public static Object getCountableDefaultValue(Object value) {
		// Chooses by the class of the value passed. Passing Long.class itself gives null, because
		// its class is Class.
		if (value == null) {
			return null;
		}
		Class<?> type = value.getClass();
		if (type.equals(Short.class) || type.equals(Integer.class)
				|| type.equals(Long.class) || type.equals(Float.class)
				|| type.equals(Double.class) || type.equals(BigInteger.class)) {
			return 0;
		} else if (type.equals(BigDecimal.class)) {
			return BigDecimal.ZERO;
		} else {
			return null;
		}
	}
}

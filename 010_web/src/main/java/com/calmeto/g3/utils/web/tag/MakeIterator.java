/*
 * Turns the values a tag may loop over into a single Iterator. isIterable accepts the same four
 * kinds that convert handles (Iterator, Map, Iterable, array), so checking it first avoids the
 * exception convert throws for anything else, null included. makeStringList builds on convert for
 * arrays and Iterables.
 */
package com.calmeto.g3.utils.web.tag;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 把集合、Map（按Map.Entry）、数组或Iterator转换为Iterator
 */
public class MakeIterator {

	public static boolean isIterable(Object value) {
		if (value == null) {
			return false;
		}
		return value instanceof Iterable || value instanceof Map || value.getClass().isArray() || value instanceof Iterator;
	}

	public static Iterator convert(Object value) {
		if (value instanceof Iterator) {
			// An Iterator passed in is returned as it is, so it can be consumed only once.
			return (Iterator) value;
		}
		if (value instanceof Map) {
			// 复制为公开的Entry类，表达式才能在Java 9+上反射读取key、value
			List entries = new ArrayList();
			// Entries are copied eagerly, so changes made to the map after convert returns are not
			// seen.
			for (Object entry : ((Map) value).entrySet()) {
				entries.add(new AbstractMap.SimpleImmutableEntry((Map.Entry) entry));
			}
			return entries.iterator();
		}
		if (value instanceof Iterable) {
			return ((Iterable) value).iterator();
		}
		// Array elements are copied through reflection, and primitive elements are boxed.
		if (value != null && value.getClass().isArray()) {
			List list = new ArrayList();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
			return list.iterator();
		}
		throw new ETagException("target is not iterable : " + value);
	}

	/**
	 * 单个值、数组或集合转换为字符串列表；null返回null
	 */
	public static List<String> makeStringList(Object value) {
		if (value == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		// A Map or an Iterator is neither an array nor an Iterable, so it takes the else branch
		// and yields a single string from its toString.
		if (value.getClass().isArray() || value instanceof Iterable) {
			Iterator it = convert(value);
			while (it.hasNext()) {
				Object obj = it.next();
				// Null elements stay null in the list instead of becoming "null".
				result.add(obj == null ? null : obj.toString());
			}
		} else {
			result.add(value.toString());
		}
		return result;
	}
}

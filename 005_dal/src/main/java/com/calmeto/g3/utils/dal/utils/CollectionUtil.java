/*
 * Adds an object, or all elements of a collection, to a target collection.
 */
package com.calmeto.g3.utils.dal.utils;

import java.util.Collection;

public class CollectionUtil {
	public static void addTo(Object obj, Collection to) {
		// A null object and an empty collection both add nothing.
		if (obj != null) {
			if (obj instanceof Collection) {
				Collection c = (Collection) obj;
				if (c.size() > 0) {
					to.addAll(c);
				}
			} else {
				to.add(obj);
			}
		}
	}
}

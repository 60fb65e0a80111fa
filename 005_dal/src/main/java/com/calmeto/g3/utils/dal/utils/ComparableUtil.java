/*
 * Tests whether a value sorts before or after a target by calling the value's compareTo.
 */
package com.calmeto.g3.utils.dal.utils;

public class ComparableUtil {
	/**
	 * For example isBefore(5, 3) runs 3.compareTo(5), which is below 0, so it returns true; a null
	 * or non-Comparable value gives false.
	 */
	public static boolean isBefore(Comparable target, Object value) {
		if (value instanceof Comparable) {
			Comparable c = (Comparable) value;
			int r = c.compareTo(target);
			if (r < 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Mirrors isBefore: true only when value.compareTo(target) is above 0, so equal values give
	 * false in both methods.
	 */
	public static boolean isAfter(Comparable target, Object value) {
		if (value instanceof Comparable) {
			Comparable c = (Comparable) value;
			int r = c.compareTo(target);
			if (r > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}

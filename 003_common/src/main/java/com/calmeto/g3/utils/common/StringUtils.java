package com.calmeto.g3.utils.common;

/**
 * String helpers: everything commons-lang's StringUtils offers, under the project's name.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
}

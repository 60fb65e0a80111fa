/*
 * Shared string constants for the report engines: the row index attribute name, the MVEL template
 * marker, the Velocity charset and XML whitespace.
 */
package com.calmeto.g3.utils.report.utils;

public class Constants {
	
	public static final String ITERATE_INDEX = "index";
	
	public static final String MVEL_TEMPLATE_SYMBOL = "@";
	
	public static final String CHARSET = "GBK";
	
	public static final String TAB = "\t";
	public static final String LINE_BREAK = "\n";
	public static final String SPACE = " ";
}

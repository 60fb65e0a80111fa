/*
 * Runtime-retained parameter annotation holding validation settings that callers read by
 * reflection; notNull defaults to false, and min and max default to -1.
 */
package com.calmeto.g3.utils.web.emvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Validate {
	boolean notNull() default false;

	long min() default -1;
	
	long max() default -1;
	
	String regexp() default "";
}

/*
 * Runtime-retained annotation for method parameters that carries one required string, which
 * callers read by reflection.
 */
package com.calmeto.g3.utils.web.emvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
	String value();
}

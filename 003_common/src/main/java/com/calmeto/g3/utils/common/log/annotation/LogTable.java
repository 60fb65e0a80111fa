/*
 * Runtime-visible class annotation carrying a required table name that can be read through
 * reflection.
 */
package com.calmeto.g3.utils.common.log.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LogTable {
    String tableName();
}

/*
 * Runtime-visible field annotation giving a required column name, a length that defaults to -1,
 * and a subtype of BYTE or CHAR that defaults to BYTE.
 */
package com.calmeto.g3.utils.common.log.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LogColumn {
    
    public enum SubType {
        BYTE, CHAR;
    }

    String name();

    int length() default -1;

    SubType subtype() default SubType.BYTE;
}

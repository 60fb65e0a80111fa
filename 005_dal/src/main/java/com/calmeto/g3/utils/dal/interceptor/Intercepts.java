/*
 * Annotation kept at run time and placed on types to list the Signature entries it declares, so
 * reflection can read them.
 */
package com.calmeto.g3.utils.dal.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 拦截器定义注解(仿照mybatis插件实现)
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Intercepts {
	Signature[] value();
}

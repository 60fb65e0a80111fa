package com.calmeto.g3.utils.dal.interceptor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 拦截签名注解(仿照mybatis插件实现), 用于Intercepts
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Signature {
}

package com.calmeto.g3.utils.dal.interceptor;

/**
 * 拦截调用(仿照mybatis插件实现)
 * 
 */
public class Invocation {
}

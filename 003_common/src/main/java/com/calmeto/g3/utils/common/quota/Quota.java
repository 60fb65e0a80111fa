/*
 * Runtime method annotation that the proxy handler and the interceptor read to limit concurrent
 * calls of a method.
 */
package com.calmeto.g3.utils.common.quota;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Quota {
    /**
     * Permit count for the method's key. It is applied only when that key's QuotaBean is first
     * created.
     */
    public int quota() default 0;
    
    /**
     * Milliseconds to wait for a permit before QuotaIsFullException is thrown.
     */
    public long timeout() default 0;
    
    public String[] quotas() default {""};
}

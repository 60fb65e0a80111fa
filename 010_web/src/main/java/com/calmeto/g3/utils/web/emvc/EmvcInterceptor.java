/*
 * Callback around an action call: it receives the invocation and returns a result name.
 */
package com.calmeto.g3.utils.web.emvc;

public interface EmvcInterceptor {
	String intercept(EmvcActionInvocation emvcActionInvocation) throws Exception;
}

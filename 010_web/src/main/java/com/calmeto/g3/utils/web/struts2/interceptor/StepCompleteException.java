/*
 * Unchecked exception thrown by StepCompleteInterceptor when a request skips ahead in a step flow.
 */
package com.calmeto.g3.utils.web.struts2.interceptor;

public class StepCompleteException extends RuntimeException {

    private static final long serialVersionUID = 7948741122589482434L;
    
    public StepCompleteException() {
    }
    
    public StepCompleteException(String message) {
        
        super(message);
    }
}

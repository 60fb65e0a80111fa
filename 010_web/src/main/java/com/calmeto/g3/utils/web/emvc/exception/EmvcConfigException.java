/*
 * Exception carrying a message and, optionally, a cause, both passed to WebRuntimeException's
 * constructors.
 */
package com.calmeto.g3.utils.web.emvc.exception;

import com.calmeto.g3.utils.web.WebRuntimeException;

public class EmvcConfigException extends WebRuntimeException {

	public EmvcConfigException(String msg) {
		super(msg);
    }
	
	public EmvcConfigException(String msg,Exception e) {
        super(msg,e);
    }

}

/*
 * Exception that passes only a message to WebRuntimeException's constructor.
 */
package com.calmeto.g3.utils.web.emvc.exception;

import com.calmeto.g3.utils.web.WebRuntimeException;

public class ParamInvalidException extends WebRuntimeException{

	public ParamInvalidException(String msg) {
		super(msg);
    }
}

/*
 * Exception that passes only a message to WebRuntimeException's constructor.
 */
package com.calmeto.g3.utils.web.emvc.exception;

import com.calmeto.g3.utils.web.WebRuntimeException;

public class TokenInvalidException extends WebRuntimeException {

	public TokenInvalidException(String msg) {
		super(msg);
	}

}

/*
 * Runtime exception the tags throw when they are misused, such as an else with no preceding if.
 */
package com.calmeto.g3.utils.web.tag;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

public class ETagException extends YeepayRuntimeException{

	public ETagException(String message) {
		super(message);
	}

	public ETagException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
}

/*
 * An unchecked exception for the web layer, built on YeepayRuntimeException. Its constructors only
 * pass the message and cause up.
 */
package com.calmeto.g3.utils.web;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

/**
 * web专用的unchecked exception
 */
public class WebRuntimeException extends YeepayRuntimeException{
	public WebRuntimeException() {
		super();
	}

	public WebRuntimeException(String message) {
		super(message);
	}

	public WebRuntimeException(String message, Throwable e) {
		super(message, e);
	}

}

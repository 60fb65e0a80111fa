/*
 * Runtime exception signalling that signature verification failed. The message constructors pass
 * the message, an optional cause and a variable list of arguments unchanged to the base exception.
 */
package com.calmeto.g3.facade.yop.ca.exceptions;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

public class VerifySignFailedException extends YeepayRuntimeException {

    private static final long serialVersionUID = -5365630128856068164L;

    public VerifySignFailedException() {
        super();
    }

    public VerifySignFailedException(String message, Object... args) {
        super(message, args);
    }

    public VerifySignFailedException(Throwable throwable) {
        super(throwable);
    }

    public VerifySignFailedException(String message, Throwable throwable, Object... args) {
        super(message, throwable, args);
    }
}

/*
 * Runtime exception signalling that signing failed. The message constructors pass the message, an
 * optional cause and a variable list of arguments unchanged to the base exception.
 */
package com.calmeto.g3.facade.yop.ca.exceptions;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

public class SignFailedException extends YeepayRuntimeException {

    private static final long serialVersionUID = -5365630128856068164L;

    public SignFailedException() {
        super();
    }

    public SignFailedException(String message, Object... args) {
        super(message, args);
    }

    public SignFailedException(Throwable throwable) {
        super(throwable);
    }

    public SignFailedException(String message, Throwable throwable, Object... args) {
        super(message, throwable, args);
    }
}

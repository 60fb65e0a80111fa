/*
 * Runtime exception for a key whose current status does not allow the requested action. The
 * message constructors pass the message, an optional cause and a variable list of arguments
 * unchanged to the base exception.
 */
package com.calmeto.g3.facade.yop.ca.exceptions;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

public class KeyStatusIllegalException extends YeepayRuntimeException {

    private static final long serialVersionUID = -8246411219880843461L;

    public KeyStatusIllegalException() {
        super();
    }

    public KeyStatusIllegalException(String message, Object... args) {
        super(message, args);
    }

    public KeyStatusIllegalException(Throwable throwable) {
        super(throwable);
    }

    public KeyStatusIllegalException(String message, Throwable throwable, Object... args) {
        super(message, throwable, args);
    }
}

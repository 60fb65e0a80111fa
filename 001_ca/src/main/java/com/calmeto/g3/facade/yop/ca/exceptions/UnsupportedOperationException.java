/*
 * Runtime exception for an unsupported operation. Its simple name matches
 * java.lang.UnsupportedOperationException, so code outside this package gets this class only when
 * it imports it explicitly.
 */
package com.calmeto.g3.facade.yop.ca.exceptions;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

public class UnsupportedOperationException extends YeepayRuntimeException {

    private static final long serialVersionUID = 7724562514673244517L;

    public UnsupportedOperationException() {
        super();
    }

    public UnsupportedOperationException(String message, Object... args) {
        super(message, args);
    }

    public UnsupportedOperationException(Throwable throwable) {
        super(throwable);
    }

    public UnsupportedOperationException(String message, Throwable throwable, Object... args) {
        super(message, throwable, args);
    }
}

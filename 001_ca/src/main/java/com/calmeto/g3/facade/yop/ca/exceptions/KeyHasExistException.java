/*
 * Runtime exception signalling that a key already exists. The message constructors pass the
 * message, an optional cause and a variable list of arguments unchanged to the base exception.
 */
package com.calmeto.g3.facade.yop.ca.exceptions;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

public class KeyHasExistException extends YeepayRuntimeException {

    private static final long serialVersionUID = -7976106470585221002L;

    public KeyHasExistException() {
        super();
    }

    public KeyHasExistException(String message, Object... args) {
        super(message, args);
    }

    public KeyHasExistException(Throwable throwable) {
        super(throwable);
    }

    public KeyHasExistException(String message, Throwable throwable, Object... args) {
        super(message, throwable, args);
    }
}

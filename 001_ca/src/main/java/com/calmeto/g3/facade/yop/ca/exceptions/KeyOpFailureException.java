/*
 * Runtime exception for a key operation that did not succeed. The message constructors pass the
 * message, an optional cause and a variable list of arguments unchanged to the base exception.
 */
package com.calmeto.g3.facade.yop.ca.exceptions;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

public class KeyOpFailureException extends YeepayRuntimeException {

    private static final long serialVersionUID = -5398119124027354408L;

    public KeyOpFailureException() {
        super();
    }

    public KeyOpFailureException(String message, Object... args) {
        super(message, args);
    }

    public KeyOpFailureException(Throwable throwable) {
        super(throwable);
    }

    public KeyOpFailureException(String message, Throwable throwable, Object... args) {
        super(message, throwable, args);
    }
}

/*
 * Runtime exception for a key that cannot be found. PublicKeyNotFoundException extends it, so a
 * handler catching this type also catches missing public keys.
 */
package com.calmeto.g3.facade.yop.ca.exceptions;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

public class KeyNotFoundException extends YeepayRuntimeException {

    private static final long serialVersionUID = -5365630128856068164L;

    public KeyNotFoundException() {
    }

    public KeyNotFoundException(String s) {
        super(s);
    }

    public KeyNotFoundException(String s, Throwable e) {
        super(s, e);
    }

    public KeyNotFoundException(Throwable e) {
        super(e);
    }
}

/*
 * Runtime exception signalling that decryption failed. Each constructor passes its optional
 * message and cause straight to the shared base runtime exception.
 */
package com.calmeto.g3.facade.yop.ca.exceptions;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

public class DecryptFailedException extends YeepayRuntimeException {

    private static final long serialVersionUID = -5365630128856068164L;

    public DecryptFailedException() {
    }

    public DecryptFailedException(String s) {
        super(s);
    }

    public DecryptFailedException(String s, Throwable e) {
        super(s, e);
    }

    public DecryptFailedException(Throwable e) {
        super(e);
    }
}

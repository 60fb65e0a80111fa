/*
 * Runtime exception signalling that encryption failed. Each constructor passes its optional
 * message and cause straight to the shared base runtime exception.
 */
package com.calmeto.g3.facade.yop.ca.exceptions;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

public class EncryptFailedException extends YeepayRuntimeException {

    private static final long serialVersionUID = -5365630128856068164L;

    public EncryptFailedException() {
    }

    public EncryptFailedException(String s) {
        super(s);
    }

    public EncryptFailedException(String s, Throwable e) {
        super(s, e);
    }

    public EncryptFailedException(Throwable e) {
        super(e);
    }
}

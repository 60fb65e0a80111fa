/*
 * Narrower not-found exception for a missing public key. Each constructor hands its message and
 * cause to KeyNotFoundException, so existing handlers for that type still apply.
 */
package com.calmeto.g3.facade.yop.ca.exceptions;

public class PublicKeyNotFoundException extends KeyNotFoundException {

    private static final long serialVersionUID = -5365630128856068164L;

    public PublicKeyNotFoundException() {
    }

    public PublicKeyNotFoundException(String s) {
        super(s);
    }

    public PublicKeyNotFoundException(String s, Throwable e) {
        super(s, e);
    }

    public PublicKeyNotFoundException(Throwable e) {
        super(e);
    }
}

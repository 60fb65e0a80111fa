/*
 * Unchecked exception with the four usual RuntimeException constructors. The quota classes here do
 * not throw it.
 */
package com.calmeto.g3.utils.common.quota;

public class QuotaIsNotExistException extends RuntimeException {
    public QuotaIsNotExistException() {
        super();
    }

    public QuotaIsNotExistException(String message, Throwable cause) {
        super(message, cause);
    }

    public QuotaIsNotExistException(String message) {
        super(message);
    }

    public QuotaIsNotExistException(Throwable cause) {
        super(cause);
    }
}

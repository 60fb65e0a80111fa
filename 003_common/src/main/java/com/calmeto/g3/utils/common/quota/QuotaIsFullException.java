/*
 * Unchecked exception thrown by the proxy handler, the interceptor and QuotaManager.checkQuota
 * when no permit is obtained. The constructors pass their arguments to RuntimeException.
 */
package com.calmeto.g3.utils.common.quota;

public class QuotaIsFullException extends RuntimeException {
    public QuotaIsFullException() {
        super();
    }

    public QuotaIsFullException(String message, Throwable cause) {
        super(message, cause);
    }

    public QuotaIsFullException(String message) {
        super(message);
    }

    public QuotaIsFullException(Throwable cause) {
        super(cause);
    }

}

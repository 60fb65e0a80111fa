/*
 * Holds the outcome of one health check: a status, an optional message that becomes the HTTP
 * response body, and an optional exception. The no-argument constructor starts at OK, while the
 * other constructors take the status as given, even null.
 */
package com.calmeto.g3.utils.soa.health;

public class HealthCheckResult {

    private HealthStatus status;

    /**
     * May be any object. HealthProtocol writes a String as is and serialises anything else to
     * JSON.
     */
    private Object message;

    private Throwable exception;

    public HealthCheckResult(){
        this.status = HealthStatus.OK;
    }

    public HealthCheckResult(HealthStatus status){
        this.status = status;
    }

    public HealthCheckResult(HealthStatus status, Object message){
        this.status = status;
        this.message = message;
    }

    public HealthCheckResult(HealthStatus status, Object message, Throwable e){
        this.status = status;
        this.message = message;
        this.exception = e;
    }

    public HealthStatus getStatus() {
        return status;
    }

    public void setStatus(HealthStatus status) {
        this.status = status;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    /**
     * Only OK counts as healthy, so UNKNOWN, WARNING and FATAL all lead to a 503 response.
     */
    public boolean isOk() {
        return status == HealthStatus.OK;
    }
}

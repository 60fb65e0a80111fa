package com.calmeto.g3.utils.soa.rpc.protocol.json.dto;

import com.calmeto.g3.utils.common.json.JSONUtils;

import java.lang.reflect.InvocationTargetException;

/**
 * The answer of the "jsonx" protocol: a status, the method result as JSON text on success, and the
 * error message on failure. Written with toJson and read back with Jackson by SoaGenericServiceImpl.
 */
public class ResponseMessage {

    public enum Status {
        SUCCESS, ERROR
    }

    private Status status;

    private String message;

    private String result;

    /**
     * Used by Jackson when the answer is read back.
     */
    public ResponseMessage() {
    }

    /**
     * A failure thrown by the service method itself arrives wrapped in an
     * InvocationTargetException; its target's message is kept.
     */
    public ResponseMessage(Status status, Throwable e, String result) {
        this.status = status;
        if (e instanceof InvocationTargetException) {
            e = ((InvocationTargetException) e).getTargetException();
        }
        this.message = e == null ? null : e.getMessage();
        this.result = result;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String toJson() {
        return JSONUtils.toJsonString(this);
    }
}

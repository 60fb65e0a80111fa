package com.calmeto.g3.utils.common.exception;

import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.DebugUtils;

import java.text.MessageFormat;

/**
 * Unchecked base exception of the project. Each instance gets its own id for tracing it in logs.
 * A message given with arguments is formatted by MessageFormat ("{0}" placeholders); without
 * arguments it is kept as is. realClassName names the exception this one stands for when it was
 * rebuilt from another one, and defaults to this class.
 */
public class YeepayRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -4128531540361451874L;

    protected String id = CommonUtils.getUUID();

    private String realClassName;

    public YeepayRuntimeException() {
        super();
    }

    public YeepayRuntimeException(String message, Object... args) {
        super(format(message, args));
    }

    public YeepayRuntimeException(String message, Throwable cause, Object... args) {
        super(format(message, args), cause);
    }

    public YeepayRuntimeException(Throwable cause) {
        super(cause);
    }

    private static String format(String message, Object[] args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        return MessageFormat.format(message, args);
    }

    public String getId() {
        return id;
    }

    public String getRealClassName() {
        return realClassName == null ? getClass().getName() : realClassName;
    }

    public void setRealClassName(String realClassName) {
        this.realClassName = realClassName;
    }

    /**
     * The real class name and message, then one line per stack frame.
     */
    public String getCoreStackTraceStr() {
        return getRealClassName() + ": " + getMessage() + "\n" + DebugUtils.getStackTrace(getStackTrace());
    }

    /**
     * Appends the given frames (usually the caller's current stack) after this exception's own
     * frames, so the trace shows both the remote and the local side.
     */
    public void mergeStackTrace(StackTraceElement[] stackTrace) {
        StackTraceElement[] own = getStackTrace();
        StackTraceElement[] merged = new StackTraceElement[own.length + stackTrace.length];
        System.arraycopy(own, 0, merged, 0, own.length);
        System.arraycopy(stackTrace, 0, merged, own.length, stackTrace.length);
        setStackTrace(merged);
    }
}

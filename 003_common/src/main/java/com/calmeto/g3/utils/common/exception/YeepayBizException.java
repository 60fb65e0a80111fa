package com.calmeto.g3.utils.common.exception;

import java.lang.reflect.Constructor;

/**
 * Business exception carrying a define code. Before it crosses a remote boundary it is upcast to
 * a plain YeepayBizException that keeps the real class name, so a caller without that class can
 * still read it; the caller downcasts it back to the real class when that class is present.
 */
public class YeepayBizException extends YeepayRuntimeException {

    private static final long serialVersionUID = 3208458721563514270L;

    private String defineCode;

    public YeepayBizException(String defineCode, String message, Object... args) {
        super(message, args);
        this.defineCode = defineCode;
    }

    public String getDefineCode() {
        return defineCode;
    }

    /**
     * A subclass instance becomes a plain YeepayBizException with the same define code, message,
     * id, real class name and stack trace. A plain one is returned as is.
     */
    public Throwable upcasting() {
        if (getClass() == YeepayBizException.class) {
            return this;
        }
        YeepayBizException plain = new YeepayBizException(defineCode, getMessage());
        copyTo(plain);
        return plain;
    }

    /**
     * Rebuilds the real class named by getRealClassName() through its (String defineCode, String
     * message, Object... args) or (String message) constructor. If that class is this one, is not
     * loadable, is no YeepayBizException or has neither constructor, this instance is returned.
     */
    public YeepayBizException downcasting() {
        String realClassName = getRealClassName();
        if (getClass().getName().equals(realClassName)) {
            return this;
        }
        try {
            Class<?> clazz = Class.forName(realClassName, true, Thread.currentThread().getContextClassLoader());
            if (!YeepayBizException.class.isAssignableFrom(clazz)) {
                return this;
            }
            YeepayBizException real;
            try {
                Constructor<?> ctor = clazz.getDeclaredConstructor(String.class, String.class, Object[].class);
                ctor.setAccessible(true);
                real = (YeepayBizException) ctor.newInstance(defineCode, getMessage(), new Object[0]);
            } catch (NoSuchMethodException e) {
                Constructor<?> ctor = clazz.getDeclaredConstructor(String.class);
                ctor.setAccessible(true);
                real = (YeepayBizException) ctor.newInstance(getMessage());
                real.defineCode = defineCode;
            }
            copyTo(real);
            return real;
        } catch (Exception e) {
            return this;
        }
    }

    private void copyTo(YeepayBizException target) {
        target.id = this.id;
        target.setRealClassName(getRealClassName());
        target.setStackTrace(getStackTrace());
    }
}

package com.calmeto.g3.utils.common;

import com.calmeto.g3.utils.common.threadcontext.ThreadContext;
import com.calmeto.g3.utils.common.threadcontext.ThreadContextType;

/**
 * Holds one ThreadContext per thread. initContext replaces whatever the thread held; clearContext
 * must run when the thread's work is done, since pooled threads are reused.
 */
public class ThreadContextUtils {

    private static final ThreadLocal<ThreadContext> contexts = new ThreadLocal<ThreadContext>();

    public static boolean contextInitialized() {
        return contexts.get() != null;
    }

    /**
     * The current thread's context, or null when none was initialized.
     */
    public static ThreadContext getContext() {
        return contexts.get();
    }

    /**
     * The current context's application name, or null without a context.
     */
    public static String getAppName() {
        ThreadContext context = contexts.get();
        return context == null ? null : context.getAppName();
    }

    public static void clearContext() {
        contexts.remove();
    }

    @SuppressWarnings("deprecation")
    public static ThreadContext initContext(String sourceUID, ThreadContextType type) {
        return setContext(new ThreadContext(sourceUID, type));
    }

    public static ThreadContext initContext(String appName, String sourceUID, ThreadContextType type) {
        return setContext(new ThreadContext(appName, sourceUID, type));
    }

    public static ThreadContext initContext(String appName, String sourceUID, ThreadContextType type, String transferLevel) {
        return setContext(new ThreadContext(appName, sourceUID, type, transferLevel));
    }

    private static ThreadContext setContext(ThreadContext context) {
        contexts.set(context);
        return context;
    }
}

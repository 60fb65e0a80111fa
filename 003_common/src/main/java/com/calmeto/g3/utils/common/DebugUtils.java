package com.calmeto.g3.utils.common;

/**
 * Debugging helpers.
 */
public class DebugUtils {

    /**
     * One "\tat frame" line per stack element, as a printed stack trace shows them.
     */
    public static String getStackTrace(StackTraceElement[] stackTrace) {
        StringBuilder sb = new StringBuilder();
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                sb.append("\tat ").append(element).append("\n");
            }
        }
        return sb.toString();
    }
}

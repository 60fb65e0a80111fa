package com.calmeto.g3.utils.common;

/**
 * Argument validation.
 */
public class ValidateUtils {

    /**
     * Throws IllegalArgumentException with the message when the array is null or has no element.
     */
    public static void checkNotEmpty(Object[] array, String message) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException(message);
        }
    }
}

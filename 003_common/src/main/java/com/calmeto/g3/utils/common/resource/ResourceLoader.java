package com.calmeto.g3.utils.common.resource;

import java.io.InputStream;

/**
 * Finds class-path resources through the thread's context class loader, falling back to the loader
 * of this library.
 */
public class ResourceLoader {

    public static ClassLoader getCurrentClassLoader() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = ResourceLoader.class.getClassLoader();
        }
        return classLoader;
    }

    /**
     * The resource's stream, or null when neither loader has it.
     */
    public static InputStream loadResource(String resourceName) {
        InputStream inputStream = getCurrentClassLoader().getResourceAsStream(resourceName);
        if (inputStream == null) {
            inputStream = ResourceLoader.class.getClassLoader().getResourceAsStream(resourceName);
        }
        return inputStream;
    }
}

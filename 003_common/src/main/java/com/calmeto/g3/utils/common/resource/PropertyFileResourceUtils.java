/*
 * Caches PropertyFileResource objects per current class loader and per list of resource names,
 * building and storing one on the first request for that list. Lookup and insert each hold the
 * class lock, and the cache is consulted before any file is read.
 */
package com.calmeto.g3.utils.common.resource;

import com.calmeto.g3.utils.common.ValidateUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PropertyFileResourceUtils {

    /**
     * The outer key comes from ResourceLoader.getCurrentClassLoader(), so each class loader keeps
     * its own set of loaded resources.
     */
    private static Map<ClassLoader, Map<String[], PropertyFileResource>> resourceCache = new HashMap<ClassLoader, Map<String[], PropertyFileResource>>();

    private static synchronized PropertyFileResource loadCache(String[] resourceNames) {
        Map<String[], PropertyFileResource> classLoaderCache = resourceCache.get(ResourceLoader.getCurrentClassLoader());
        // With no map for this loader, nothing has been cached under it yet.
        if (classLoaderCache != null)
            return classLoaderCache.get(resourceNames);
        return null;
    }

    private static synchronized void putCache(String[] resourceNames, PropertyFileResource resource) {
        Map<String[], PropertyFileResource> classLoaderCache = resourceCache.get(ResourceLoader.getCurrentClassLoader());
        if (classLoaderCache == null) {
            // Keyed by the names themselves, so a new array with the same names finds the resource.
            classLoaderCache = new TreeMap<String[], PropertyFileResource>(Arrays::compare);
            resourceCache.put(ResourceLoader.getCurrentClassLoader(), classLoaderCache);
        }
        classLoaderCache.put(resourceNames, resource);
    }

    public static PropertyFileResource getPropertyFileResource(String name) {
        // Wrapping the name in a one-element array makes it share a cache entry with an explicit
        // call that passes {name}.
        return getPropertyFileResource(new String[]{name});
    }

    public static PropertyFileResource getPropertyFileResource(String[] names) {
        ValidateUtils.checkNotEmpty(names, "resource name must be specified");
        PropertyFileResource resource = loadCache(names);
        if (resource == null) {
            // If any file is missing, the constructor throws before putCache runs, so nothing is
            // cached and the next call tries again.
            resource = new PropertyFileResource(names);
            putCache(names, resource);
        }
        return resource;
    }
}

package com.calmeto.g3.utils.common;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;
import com.calmeto.g3.utils.common.resource.OrderedProperties;
import com.calmeto.g3.utils.common.resource.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * General helpers: ids, class-path properties files and reflective creation.
 */
public class CommonUtils {

    /**
     * A random UUID without dashes (32 hex characters).
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Loads a properties file from the class path into a map kept in file order. Throws
     * YeepayRuntimeException when the file is absent or unreadable.
     */
    public static Map<String, String> loadProps(String resourceName) {
        Map<String, String> props = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : loadList(resourceName)) {
            props.put(entry.getKey(), entry.getValue());
        }
        return props;
    }

    /**
     * Every entry of a class-path properties file in file order, repeated keys included. Throws
     * YeepayRuntimeException when the file is absent or unreadable.
     */
    public static List<Map.Entry<String, String>> loadList(String resourceName) {
        InputStream inputStream = ResourceLoader.loadResource(resourceName);
        if (inputStream == null) {
            throw new YeepayRuntimeException("resource not found : " + resourceName);
        }
        List<AbstractMap.SimpleEntry<String, String>> entries = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
        try {
            try {
                new OrderedProperties().loadList(inputStream, entries);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new YeepayRuntimeException("read resource fail : " + resourceName, e);
        }
        return new ArrayList<Map.Entry<String, String>>(entries);
    }

    /**
     * Creates an instance through the public no-argument constructor of the named class, loaded
     * by the context class loader. Failures are rethrown unchecked.
     */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className, true, ResourceLoader.getCurrentClassLoader()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new YeepayRuntimeException("can not create instance of " + className, e);
        }
    }
}

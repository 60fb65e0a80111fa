package com.calmeto.g3.utils.common;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.common.resource.OrderedProperties;
import com.calmeto.g3.utils.common.resource.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts and stops the components found on the class path, the plain counterpart of the SOA
 * module's Dubbo extension loading. Every "META-INF/components.properties" on the class path lists
 * components as name=fully.qualified.ClassName lines. A component class has a public no-argument
 * init() method, static or not (an instance is made through the public no-argument constructor
 * for an instance method), and may have a no-argument destory() or destroy() method.
 */
public class InitializeUtils {

    private static final Logger logger = LoggerFactory.getLogger(InitializeUtils.class);

    private static final String COMPONENTS_FILE = "META-INF/components.properties";

    /** started components by name, in start order; the value is the instance or the class */
    private static final Map<String, Object> components = new LinkedHashMap<String, Object>();

    private InitializeUtils() {
    }

    /**
     * Starts each listed component once, in class-path and file order; a name listed again is
     * skipped. An exception from init stops the remaining components and propagates.
     */
    public static synchronized void initComponents() {
        for (Map.Entry<String, String> entry : findComponents().entrySet()) {
            String name = entry.getKey();
            if (components.containsKey(name)) {
                continue;
            }
            String className = entry.getValue();
            try {
                Class<?> clazz = Class.forName(className, true, ResourceLoader.getCurrentClassLoader());
                Method init = clazz.getMethod("init");
                Object component = clazz;
                if (!Modifier.isStatic(init.getModifiers())) {
                    component = clazz.getDeclaredConstructor().newInstance();
                }
                logger.info("init component " + name + " : " + className);
                init.invoke(component instanceof Class ? null : component);
                components.put(name, component);
            } catch (InvocationTargetException e) {
                throw new YeepayRuntimeException("init component " + name + " fail : " + e.getCause(), e.getCause());
            } catch (Exception e) {
                throw new YeepayRuntimeException("init component " + name + " fail : " + e, e);
            }
        }
    }

    /**
     * Stops the started components in reverse start order. A failing component is logged and the
     * others are still stopped.
     */
    public static synchronized void destoryComponents() {
        List<Map.Entry<String, Object>> started = new ArrayList<Map.Entry<String, Object>>(components.entrySet());
        for (int i = started.size() - 1; i >= 0; i--) {
            Map.Entry<String, Object> entry = started.get(i);
            Object component = entry.getValue();
            Class<?> clazz = component instanceof Class ? (Class<?>) component : component.getClass();
            try {
                Method destroy = findMethod(clazz, "destory");
                if (destroy == null) {
                    destroy = findMethod(clazz, "destroy");
                }
                if (destroy != null) {
                    logger.info("destory component " + entry.getKey());
                    destroy.invoke(Modifier.isStatic(destroy.getModifiers()) ? null : component);
                }
            } catch (Exception e) {
                logger.error("destory component " + entry.getKey() + " fail", e);
            }
            components.remove(entry.getKey());
        }
    }

    private static Method findMethod(Class<?> clazz, String name) {
        try {
            return clazz.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Map<String, String> findComponents() {
        Map<String, String> found = new LinkedHashMap<String, String>();
        try {
            Enumeration<URL> urls = ResourceLoader.getCurrentClassLoader().getResources(COMPONENTS_FILE);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                List<AbstractMap.SimpleEntry<String, String>> entries = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
                InputStream inputStream = url.openStream();
                try {
                    new OrderedProperties().loadList(inputStream, entries);
                } finally {
                    inputStream.close();
                }
                for (AbstractMap.SimpleEntry<String, String> entry : entries) {
                    String className = entry.getValue().trim();
                    if (className.length() > 0 && !found.containsKey(entry.getKey())) {
                        found.put(entry.getKey(), className);
                    }
                }
            }
        } catch (IOException e) {
            throw new YeepayRuntimeException("read " + COMPONENTS_FILE + " fail", e);
        }
        return found;
    }
}

/*
 * Starts and stops every Component extension that Dubbo's ExtensionLoader finds for the Component
 * interface.
 */
package com.calmeto.g3.utils.soa.context;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.calmeto.g3.utils.soa.component.Component;

public class SoaInitializeUtils {

    private SoaInitializeUtils() {

    }

    public static void initComponents() {
        // 加载组件
        ExtensionLoader<Component> extensionLoader = ExtensionLoader.getExtensionLoader(Component.class);
        for (String name : extensionLoader.getSupportedExtensions()) {
            Component component = extensionLoader.getExtension(name);
            // An exception from init propagates and stops the remaining components from starting.
            component.init();
        }

    }

    public static void destoryComponents() {
        try {
            ExtensionLoader<Component> extensionLoader = ExtensionLoader.getExtensionLoader(Component.class);
            // Only instances created earlier are destroyed. Any exception is swallowed and ends
            // the loop, skipping the rest.
            for (String name : extensionLoader.getLoadedExtensions()) {
                Component component = extensionLoader.getExtension(name);
                component.destroy();
            }
        } catch (Exception e) {
        }
    }
}

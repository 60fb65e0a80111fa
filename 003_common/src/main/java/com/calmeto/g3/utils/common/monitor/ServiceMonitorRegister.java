/*
 * Keeps two process-wide registries of monitors by name, one for single-status monitors and one
 * for listable ones, in concurrent maps shared by every caller. Loading the class first registers
 * two monitors that describe the registries themselves. It then creates a ServiceMonitorListModel
 * and registers it through Registry, so the first call to any static method here also exposes that
 * model. Registering under an existing name replaces the earlier monitor.
 */
package com.calmeto.g3.utils.common.monitor;

import com.calmeto.g3.utils.management.core.Registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceMonitorRegister {

    private static Map<String, ServiceMonitor> servicemonitors = new ConcurrentHashMap<String, ServiceMonitor>();

    private static Map<String, ListableServiceMonitor> listableservicemonitors = new ConcurrentHashMap<String, ListableServiceMonitor>();

    static {
        registServiceMonitor("service-monitor", new ServiceMonitor() {

            public Object getServiceStatus() {
                // Copies the map, so callers get a snapshot that later registrations do not
                // change.
                return new HashMap(servicemonitors);
            }
        });

        registListableServiceMonitor("service-monitor-list", new ListableServiceMonitor() {

            public List<?> getAllServiceStatus() {
                List list = new ArrayList();
                // Each item pairs a registered name with its monitor object.
                for (Map.Entry<String, ListableServiceMonitor> entry : listableservicemonitors.entrySet()) {
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("name", entry.getKey());
                    item.put("object", entry.getValue());
                    list.add(item);
                }
                return list;
            }

            public Object getServiceStatus(String key) {
                // This monitor does not support lookup by key and always returns null.
                return null;
            }

        });
        ServiceMonitorListModel model = new ServiceMonitorListModel();
        try {
            new Registry(model).register(true);
        }catch (Exception e) {
            // A failure here is only printed, so class loading still completes and the registries
            // stay usable.
            e.printStackTrace();
        }
    }

    /**
     * 注册service监控
     * @param name
     * @param monitor
     */
    public static void registServiceMonitor(String name, ServiceMonitor monitor) {
        // ConcurrentHashMap rejects a null name or monitor with a NullPointerException.
        servicemonitors.put(name, monitor);
    }

    /**
     * 注册listable service监控
     * @param name
     * @param monitor
     */
    public static void registListableServiceMonitor(String name, ListableServiceMonitor monitor) {
        listableservicemonitors.put(name, monitor);
    }

    /**
     * 获取service监控
     * @param name
     * @return
     */
    public static ServiceMonitor getServiceMonitor(String name) {
        return servicemonitors.get(name);
    }

    /**
     * 获取 listable service监控
     * @param name
     * @return
     */
    public static ListableServiceMonitor getListableServiceMonitor(String name) {
        // Returns null when nothing is registered under the name.
        return listableservicemonitors.get(name);
    }
}

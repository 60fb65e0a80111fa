/*
 * Monitor that exposes a list of statuses and a status looked up by key.
 */
package com.calmeto.g3.utils.common.monitor;

import java.util.List;

public interface ListableServiceMonitor {

    public List getAllServiceStatus();

    public Object getServiceStatus(String key);
}

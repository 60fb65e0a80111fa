/*
 * Monitor that reports a single status object when asked.
 */
package com.calmeto.g3.utils.common.monitor;

public interface ServiceMonitor {

    public Object getServiceStatus();
}

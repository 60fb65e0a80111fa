/*
 * Compares the system load average with a threshold, which defaults to twice the processor count
 * and can be overridden through the "soa.status.load.threshold" configuration.
 */
package com.calmeto.g3.utils.soa.health.status;

import com.alibaba.dubbo.common.status.Status;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

public class LoadStatusChecker extends AbstractStatusChecker {
    private static long DEFAULT_THRESHOLD = Runtime.getRuntime().availableProcessors() * 2;

    public LoadStatusChecker() {
        subscribe("soa.status.load.threshold");
    }

    @Override
    public Status check() {
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        double load = operatingSystemMXBean.getSystemLoadAverage();
        long threshold = getThreshold(DEFAULT_THRESHOLD);
        // A negative load average means it is unavailable, giving UNKNOWN. With a threshold of 8,
        // a load of 7.9 is OK and 8.0 is WARN.
        return new Status(load < 0 ? Status.Level.UNKNOWN : (load < threshold ? Status.Level.OK : Status.Level.WARN),
                "Load: " + load + " / CPU: " + Runtime.getRuntime().availableProcessors() + " threshold: " + threshold);
    }

}

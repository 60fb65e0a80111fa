/*
 * Base for StatusChecker extensions whose alarm threshold can be tuned through shared SOA
 * configuration. A subclass calls subscribe with its configuration key in its constructor, and
 * each config push replaces the THRESHOLD map. getThreshold then picks the most specific entry for
 * this application and host, falling back to the caller's default.
 */
package com.calmeto.g3.utils.soa.health.status;

import com.alibaba.dubbo.common.status.StatusChecker;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.calmeto.g3.utils.soa.config.SoaConfigChangeListener;
import com.calmeto.g3.utils.soa.config.SoaConfigurationUtils;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractStatusChecker implements StatusChecker {
    /**
     * Keys are application names, local addresses, or both joined with "_"; values are the
     * thresholds.
     */
    protected Map<String, Long> THRESHOLD = new HashMap<String, Long>();

    protected void subscribe(String key) {
        SoaConfigurationUtils.addCommonCfgListener(key, new SoaConfigChangeListener() {
            @Override
            public synchronized void notify(Object configValue) {
                // Every notification replaces the whole map, and a value that is not a Map leaves
                // it empty, so getThreshold falls back to the defaults.
                THRESHOLD.clear();
                if (configValue instanceof Map) {
                    THRESHOLD.putAll((Map<String, Long>)configValue);
                }
            }
        });
    }

    // lookup order: app_address, address_app, app, address, then the default
    protected long getThreshold(long defaultValue) {
        // Example with app "a" on host "h": keys tried are "a_h", "h_a", "a", then "h".
        String appName = ApplicationContextHelper.getAppName();
        String address = NetUtils.getLocalHost();
        Long threshold = THRESHOLD.get(appName+"_"+address);
        if (threshold != null) {
            return threshold;
        }
        threshold = THRESHOLD.get(address+"_"+appName);
        if (threshold != null) {
            return threshold;
        }
        threshold = THRESHOLD.get(appName);
        if (threshold != null) {
            return threshold;
        }
        threshold = THRESHOLD.get(address);
        if (threshold != null) {
            return threshold;
        }
        return defaultValue;
    }
}

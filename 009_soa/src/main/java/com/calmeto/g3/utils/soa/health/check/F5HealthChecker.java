/*
 * Narrows the inherited Dubbo status checks to the keys in TYPES and folds them into one summary,
 * so a single request yields one combined level. Keys with no status are left out, and if none is
 * present the summary is OK with an empty message.
 */
package com.calmeto.g3.utils.soa.health.check;

import com.alibaba.dubbo.common.status.Status;
import com.calmeto.g3.utils.soa.health.HealthCheckResult;
import com.calmeto.g3.utils.soa.health.HealthStatus;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class F5HealthChecker extends StatusHealthChecker {
    /**
     * These must match extension names loaded by the superclass constructor; a name with no
     * checker is skipped silently.
     */
    private static final String[] TYPES = {"springx", "datasourcex"};

    public F5HealthChecker() {
    }


    @Override
    public HealthCheckResult checkHealth(HttpServletRequest request) {
        Map<String, Status> statuses = getStatus();

        Map<String, Status> focus = new HashMap<String, Status>();
        for (String type:TYPES) {
            Status status = statuses.get(type);
            if (status != null) {
                focus.put(type, status);
            }
        }
        Status summary = getSummaryStatus(focus);
        focus.put("summary", summary);
        HealthStatus status = HealthStatus.valueOf(summary.getLevel());
        return new HealthCheckResult(status, focus);
    }

    @Override
    public String getName() {
        return "f5";
    }
}

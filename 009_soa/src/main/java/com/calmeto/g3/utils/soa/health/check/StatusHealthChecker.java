/*
 * Runs every registered Dubbo StatusChecker extension and turns the results into a
 * HealthCheckResult. The constructor builds CHECKERS once and records whether any Dubbo server was
 * running at that moment. getStatus then runs each checker per request, skipping the Dubbo-only
 * ones when there was none. checkHealth can narrow the output with a comma-separated "type"
 * request parameter. getSummaryStatus folds a status map into one worst level plus a message
 * joined from the warnings and errors, and subclasses reuse getStatus and getSummaryStatus.
 */
package com.calmeto.g3.utils.soa.health.check;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.common.status.StatusChecker;
import com.alibaba.dubbo.remoting.exchange.ExchangeServer;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.health.HealthCheckResult;
import com.calmeto.g3.utils.soa.health.HealthChecker;
import com.calmeto.g3.utils.soa.health.HealthStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class StatusHealthChecker implements HealthChecker {
    protected static final Logger logger = LoggerFactory.getLogger(StatusHealthChecker.class);
    /**
     * Extensions with these names are never loaded here, so a "type" filter naming them finds
     * nothing.
     */
    private final List<String> GLOBAL_SKIPED = Arrays.asList("load", "datasource");
    /**
     * These checkers are run only when a Dubbo server existed at construction time.
     */
    private final List<String> DUBBO_SKIPED = Arrays.asList("threadpool", "server");
    protected final Map<String, StatusChecker> CHECKERS = new HashMap<String, StatusChecker>();
    private boolean withDubboProtocol = false;
    public StatusHealthChecker() {
        ExtensionLoader<StatusChecker> extensionLoader = ExtensionLoader.getExtensionLoader(StatusChecker.class);
        Set<String> checkers = extensionLoader.getSupportedExtensions();
        for (String name : checkers) {
            if (GLOBAL_SKIPED.contains(name)) {
                continue;
            }
            CHECKERS.put(name, extensionLoader.getExtension(name));
        }
        Collection<ExchangeServer> servers = DubboProtocol.getDubboProtocol().getServers();
        // This is decided once in the constructor; servers started later do not change it.
        withDubboProtocol = servers != null && servers.size() > 0;
    }

    @Override
    public HealthCheckResult checkHealth(HttpServletRequest request) {
        Map<String, Status> statuses = getStatus();
        String type = request.getParameter("type");
        // Entries are not trimmed, so "a, b" looks up " b" and finds nothing for it.
        String[] types = StringUtils.isNotBlank(type) ? type.split(",") : null;
        if (types != null && types.length > 0) {
            Map<String, Status> filtered = new HashMap<String, Status>();
            for (String t:types) {
                Status st = statuses.get(t);
                if (st != null) {
                    filtered.put(t, st);
                }
            }
            // A single match is returned as is, with its own level and no "summary" entry. Two or
            // more matches get a summary. Zero matches, or no parameter at all, fall through to
            // the full unfiltered report.
            if (filtered.size() == 1) {
                HealthStatus status = HealthStatus.valueOf(filtered.values().iterator().next().getLevel());
                return new HealthCheckResult(status, filtered);
            } else if (filtered.size() > 1) {
                Status summary = getSummaryStatus(filtered);
                filtered.put("summary", summary);
                HealthStatus status = HealthStatus.valueOf(summary.getLevel());
                return new HealthCheckResult(status, filtered);
            }
        }
        Status summary = getSummaryStatus(statuses);
        // The summary is computed before it is inserted, so it never counts itself.
        statuses.put("summary", summary);
        HealthStatus status = HealthStatus.valueOf(summary.getLevel());
        return new HealthCheckResult(status, statuses);
    }


    protected Map<String, Status> getStatus() {
        Map<String, Status> statuses = new HashMap<String, Status>();
        for (String name : CHECKERS.keySet()) {
            if (! withDubboProtocol && DUBBO_SKIPED.contains(name)) {
                continue;
            }
            StatusChecker checker = CHECKERS.get(name);
            if (checker == null) {
                continue;
            }
            Status stat;
            try {
                stat = checker.check();
            } catch (Throwable t) {
                stat = new Status(Status.Level.ERROR, t.getMessage());
            }
            statuses.put(name, stat);
        }
        return statuses;
    }

    @Override
    public String getName() {
        return "status";
    }

    /**
     * ERROR outranks WARN, and OK or UNKNOWN entries affect neither the level nor the message.
     * Example: {a: WARN "x", b: ERROR "y"} gives ERROR with "a->x|b->y" in map iteration order. An
     * empty map gives OK with "".
     */
    protected Status getSummaryStatus(Map<String, Status> statuses) {
        Status.Level level = Status.Level.OK;
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<String, Status> entry : statuses.entrySet()) {
            final String key = entry.getKey();
            final Status status = entry.getValue();
            final Status.Level l = status.getLevel();
            if (Status.Level.ERROR.equals(l)) {
                level = Status.Level.ERROR;
                if (msg.length() > 0) {
                    msg.append("|");
                }
                msg.append(key);
                msg.append("->");
                msg.append(status.getMessage());
            } else if (Status.Level.WARN.equals(l)) {
                if (! Status.Level.ERROR.equals(level)) {
                    level = Status.Level.WARN;
                }
                if (msg.length() > 0) {
                    msg.append("|");
                }
                msg.append(key);
                msg.append("->");
                msg.append(status.getMessage());
            }
        }
        return new Status(level, msg.toString());
    }
}

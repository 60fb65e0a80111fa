/*
 * A Tomcat valve that tracks requests currently inside the pipeline so they can be reported
 * through ServiceMonitorRegister. Each request is recorded in the static INVOCATIONS map before
 * the next valve runs and removed in a finally block, so the map holds only in-flight requests,
 * shared by all valve instances. Two listable monitors are registered once, when the class is
 * initialised. One gives a count summary, and the other gives details of requests older than
 * blockingThreshold, with stack traces. A threshold of -1 disables the slow-request log and the
 * detail list.
 */
package com.calmeto.g3.utils.common.tomcat;

import com.calmeto.g3.utils.common.DebugUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.common.monitor.ListableServiceMonitor;
import com.calmeto.g3.utils.common.monitor.ServiceMonitorRegister;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class MonitorValve extends ValveBase {

    private static final Logger logger = LoggerFactory.getLogger(MonitorValve.class);

    /**
     * Milliseconds, compared with differences of System.currentTimeMillis().
     */
    private static final Long DEFAULT_BLOCKING_THRESHOLD = 10000L;// 10s

    /**
     * Starts at 0, so the first invocation gets id 1.
     */
    private static final AtomicLong SEQ = new AtomicLong(0);
    /**
     * Each invocation is both key and value. ValveInvocation does not override equals or hashCode,
     * so lookup is by identity and release removes exactly the object that was put.
     */
    private static ConcurrentHashMap<ValveInvocation, ValveInvocation> INVOCATIONS = new ConcurrentHashMap<>();

    /**
     * Shared by every valve and both monitors; it is read at report time, so a change through
     * setBlockingThreshold affects reports at once.
     */
    private static long blockingThreshold = DEFAULT_BLOCKING_THRESHOLD;


    static {
        // Runs once per class load, so the monitors exist before any request passes through.
        registerToMonitor();// register
    }

    public static long getBlockingThreshold() {
        return blockingThreshold;
    }

    public static void setBlockingThreshold(long blockingThreshold) {
        MonitorValve.blockingThreshold = blockingThreshold;
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        // The put and the call downstream sit inside try, so release in finally removes the entry
        // even when a later valve throws.
        ValveInvocation invocation = open(request, response);
        try{
            INVOCATIONS.put(invocation, invocation);
            long now = System.currentTimeMillis();
            getNext().invoke(request, response);
            long timespan = System.currentTimeMillis() - now;
            // With the default 10000, a request taking 12000 ms is logged and one taking 9000 ms
            // is not.
            if(blockingThreshold != -1 && blockingThreshold < timespan && logger.isInfoEnabled()){
                logger.info("invoke url use "+timespan+" miniseconds.");
            }
        }finally {
            release(invocation);
        }
    }

    protected ValveInvocation open(Request request, Response response){
        ValveInvocation invocation = new ValveInvocation();
        invocation.setId(SEQ.incrementAndGet());
        invocation.setInvokeThread(Thread.currentThread());
        invocation.setInvokeTime(System.currentTimeMillis());
        // A request with no query string is recorded with "?null" appended, because string
        // concatenation renders null as "null".
        invocation.setInvokeUrl(request.getRequestURL()+"?"+request.getQueryString());
        return invocation;
    }

    protected void release(ValveInvocation invocation){
       INVOCATIONS.remove(invocation);
    }

    protected static void registerToMonitor(){
        ServiceMonitorRegister.registListableServiceMonitor("tomcat-monitor-valve-summary", new ListableServiceMonitor() {
            @Override
            public Object getServiceStatus(String serviceName) {
                return null;
            }

            @Override
            public List<?> getAllServiceStatus() {
                // blockingCount counts every in-flight request, not only slow ones. With threshold
                // -1, every request also counts as an alarm, because any age is at least -1.
                long now = System.currentTimeMillis();
                long blockingCount = INVOCATIONS.size();
                long blockingAlarmCount = 0;
                for(ValveInvocation invocation : INVOCATIONS.values()){
                    if(now - invocation.getInvokeTime() >= blockingThreshold){
                        blockingAlarmCount++;
                    }
                }
                HashMap<String, Object> item = new HashMap<>();
                item.put("blockingCount", blockingCount);
                item.put("blockingAlarmCount", blockingAlarmCount);
                return Arrays.asList(item);
            }
        });


        ServiceMonitorRegister.registListableServiceMonitor("tomcat-monitor-valve", new ListableServiceMonitor() {
            @Override
            public Object getServiceStatus(String serviceName) {
                return null;
            }

            @Override
            public List<?> getAllServiceStatus() {
                // Pattern letter S prints milliseconds without padding, so 5 ms shows as ":5".
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S");
                long now = System.currentTimeMillis();
                ArrayList<Map<String, Object>> list = new ArrayList<>();
                if(blockingThreshold == -1)
                    return list;
                for(ValveInvocation invocation : INVOCATIONS.values()){
                    // Skipping only strictly younger requests keeps an age equal to the threshold,
                    // matching the >= used by the summary.
                    if(now - invocation.getInvokeTime() < blockingThreshold)
                        continue;
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("id", invocation.getId());
                    item.put("thread-id", invocation.getInvokeThread().getId());
                    item.put("thread-name", invocation.getInvokeThread().getName());
                    // The stack is read now, so it shows where the serving thread is at report
                    // time, not where the request began.
                    item.put("thread-stacktrace", DebugUtils.getStackTrace(invocation.getInvokeThread().getStackTrace()));
                    item.put("invoke-time", format.format(new Date(invocation.getInvokeTime())));
                    // Age in milliseconds, measured from the single now taken for this report.
                    item.put("alive-time", (now - invocation.getInvokeTime()));
                    item.put("invoke-url", invocation.getInvokeUrl());
                    list.add(item);
                }
                return list;
            }
        });

    }

}

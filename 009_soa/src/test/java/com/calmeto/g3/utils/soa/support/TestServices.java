/*
 * Test doubles for an SOA test application: services that give fixed replies, and extensions that
 * record or switch behaviour through public static fields that tests read or flip. The recording
 * services append to CopyOnWriteArrayLists that a test inspects after making calls.
 * FailingStatusChecker reports an error only while its FAILING flag is set. ProbeComponent marks
 * that init ran and registers a listener that later captures the ApplicationContext it is given.
 * This static state lasts for the whole JVM, so it carries over from one test to the next until a
 * test clears or resets it.
 */
package com.calmeto.g3.utils.soa.support;

import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.common.status.StatusChecker;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.json.JSONObject;
import com.calmeto.g3.utils.soa.component.Component;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;
import com.calmeto.g3.utils.soa.log.BizLogDTO;
import com.calmeto.g3.utils.soa.rpc.protocol.json.dto.ResponseMessage;
import com.calmeto.g3.utils.soa.service.NetworkMonitorService;
import com.calmeto.g3.utils.soa.service.SoaBizLogService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationContext;

/**
 * Providers the test application exports (soa-app.xml) and the test-only extensions
 * (META-INF/dubbo under src/test/resources).
 */
public class TestServices {

    public static class OrderFacadeImpl implements OrderFacade {
        public String query(String id) {
            // The id "bad" makes query throw, which gives tests a failing remote call. Any other
            // id returns "order-" plus the id, so "42" gives "order-42" and null gives
            // "order-null".
            if ("bad".equals(id)) {
                throw new IllegalArgumentException("no order bad");
            }
            return "order-" + id;
        }

        public ResponseMessage invoke(String methodNodeName, JSONObject paramMap) {
            throw new UnsupportedOperationException();
        }
    }

    public static class EchoServiceImpl implements EchoService {
        public String threadUid() {
            // Returns the thread UID held by the context that ThreadContextUtils.getContext()
            // gives, so a test can see which UID reached the provider.
            return ThreadContextUtils.getContext().getThreadUID();
        }
    }

    public static class PingServiceImpl implements PingService {
        public String ping(String text) {
            return "pong " + text;
        }
    }

    public static class RecordingBizLogService implements SoaBizLogService {
        /**
         * A CopyOnWriteArrayList lets service threads add entries while a test thread iterates,
         * without a ConcurrentModificationException.
         */
        public static final List<BizLogDTO> LOGS = new CopyOnWriteArrayList<BizLogDTO>();

        public void save(BizLogDTO bizLogDTO) {
            LOGS.add(bizLogDTO);
        }

        public void batchSave(List<BizLogDTO> bizLogDTOs) {
            LOGS.addAll(bizLogDTOs);
        }
    }

    public static class RecordingNetworkMonitorService implements NetworkMonitorService {
        public static final List<Map<String, Boolean>> REPORTS = new CopyOnWriteArrayList<Map<String, Boolean>>();

        public void collect(String serviceName, Map<String, Boolean> monitor) {
            // Only the monitor map is recorded; serviceName is dropped.
            REPORTS.add(monitor);
        }
    }

    /** A status checker that fails while FAILING is set. */
    public static class FailingStatusChecker implements StatusChecker {
        /**
         * volatile, so a flag the test thread sets is seen by whichever thread calls check.
         */
        public static volatile boolean FAILING = false;

        public Status check() {
            return FAILING ? new Status(Status.Level.ERROR, "failing on purpose") : new Status(Status.Level.OK);
        }
    }

    /** A component that records its start and the context it is told about. */
    public static class ProbeComponent implements Component {
        public static volatile boolean INITED = false;
        /**
         * Stays null until the listener registered in init is called; volatile, because that call
         * may come on another thread.
         */
        public static volatile ApplicationContext NOTIFIED = null;

        public void init() {
            INITED = true;
            // The listener stores each context it receives into NOTIFIED. Every call to init
            // registers one more listener.
            ApplicationContextHelper.addListener(context -> NOTIFIED = context);
        }

        public void destroy() {
        }
    }
}

/*
 * Boots one embedded Tomcat for the whole class on a free loopback port, with a /pay context whose
 * pipeline carries the thread-context valve and then the monitor valve. Three servlets are mapped:
 * one writes the thread context back, one blocks on a latch, and the initialization servlet is
 * loaded at startup. Tests send plain HTTP GETs through get and read the valves' effects from the
 * response body, from the registered service monitors and from JMX. The static latches let one
 * test hold a request open while it reads the monitors.
 */
package com.calmeto.g3.utils.common.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.monitor.ListableServiceMonitor;
import com.calmeto.g3.utils.common.monitor.ServiceMonitorRegister;
import com.calmeto.g3.utils.common.monitor.models.servlet.InitializationServlet;
import com.calmeto.g3.utils.common.threadcontext.ThreadContext;
import com.calmeto.g3.utils.management.client.JmxClient;
import com.calmeto.g3.utils.management.client.LocalJmxClient;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The project's valves and InitializationServlet in an embedded Tomcat on 127.0.0.1.
 */
public class TomcatValvesTest {

    /**
     * Shared by all tests; created in startTomcat and stopped in stopTomcat.
     */
    private static Tomcat tomcat;
    /**
     * Found by binding a throwaway socket before Tomcat starts; used in request URLs and compared
     * with the Port attribute read over JMX.
     */
    private static int port;
    /**
     * Counted down once the slow servlet is entered, so the monitor test knows the request is in
     * flight.
     */
    private static final CountDownLatch slowEntered = new CountDownLatch(1);
    /**
     * Lets the slow servlet finish; the servlet also stops waiting after 10 seconds if it is never
     * counted down.
     */
    private static final CountDownLatch slowRelease = new CountDownLatch(1);

    @BeforeClass
    public static void startTomcat() throws Exception {
        // the connector's MBean name carries the configured port, so a concrete free port is used
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The socket closes at the end of the try block, which frees the port again for the
            // connector.
            port = socket.getLocalPort();
        }
        // One fresh temporary directory is both Tomcat's base directory and the context's document
        // base.
        File base = Files.createTempDirectory("tomcat-valves").toFile();
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // The engine name is the domain of Tomcat's own MBeans, so it is fixed rather than left to
        // the default.
        tomcat.getEngine().setName("Catalina");

        Context context = tomcat.addContext("/pay", base.getAbsolutePath());
        // Valves run in the order added, so the thread context exists before the monitor valve
        // handles the request.
        context.getPipeline().addValve(new ThreadContextValve());
        context.getPipeline().addValve(new MonitorValve());

        Tomcat.addServlet(context, "context", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                ThreadContext tc = ThreadContextUtils.getContext();
                // Four fields joined by |, in the order uid, type, app name, transfer level, which
                // the first test compares as one string.
                resp.getWriter().write(tc.getThreadUID() + "|" + tc.getType() + "|" + tc.getAppName() + "|" + tc.getTransferLevel());
            }
        });
        context.addServletMappingDecoded("/context", "context");
        Tomcat.addServlet(context, "slow", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // Signals the test first and only then blocks, so the request stays inside the
                // valves while the monitors are read.
                slowEntered.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the response is still written.
                    Thread.currentThread().interrupt();
                }
                resp.getWriter().write("done");
            }
        });
        context.addServletMappingDecoded("/slow", "slow");
        Wrapper init = Tomcat.addServlet(context, "initialization", new InitializationServlet());
        // Load-on-startup makes tomcat.start() create and initialize this servlet before any test
        // runs, so its models are already registered for the JMX test.
        init.setLoadOnStartup(1);

        tomcat.start();
    }

    @AfterClass
    public static void stopTomcat() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Sends a GET to the loopback port, adding the _thread_uid header and a Content-Type only when
     * given, and returns the whole body decoded as UTF-8. getInputStream throws IOException on an
     * error status, so a failing request fails the test.
     */
    private static String get(String path, String uid, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (uid != null) {
            conn.setRequestProperty("_thread_uid", uid);
        }
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void threadContextValveInitializesContextFromRequest() throws Exception {
        // Hessian and Java-serialized-object content types both give type INTERFACE and keep the
        // uid sent in the header; pay matches the context path.
        assertEquals("uid-7|INTERFACE|pay|1", get("/pay/context", "uid-7", "x-application/hessian"));
        assertEquals("uid-8|INTERFACE|pay|1", get("/pay/context", "uid-8", "application/x-java-serialized-object"));
        String web = get("/pay/context", null, "text/plain");
        // without the header a fresh uid is made
        assertTrue(web, web.matches("[0-9a-f]{32}\\|WEB\\|pay\\|1"));
    }

    @Test
    public void monitorValveShowsSlowRequestWhileInFlight() throws Exception {
        // Both monitors are looked up by name: detail lists the requests held past the threshold,
        // and summary holds the counters.
        ListableServiceMonitor detail = ServiceMonitorRegister.getListableServiceMonitor("tomcat-monitor-valve");
        ListableServiceMonitor summary = ServiceMonitorRegister.getListableServiceMonitor("tomcat-monitor-valve-summary");
        // The threshold is static, so the old value is saved here and restored in finally to keep
        // it from leaking into other tests.
        long threshold = MonitorValve.getBlockingThreshold();
        // At 100 ms, the 300 ms sleep below is enough to push the slow request past the threshold.
        MonitorValve.setBlockingThreshold(100);
        Thread client = new Thread(() -> {
            try {
                get("/pay/slow", null, null);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            client.start();
            assertTrue(slowEntered.await(10, TimeUnit.SECONDS));
            Thread.sleep(300);
            List<?> slow = detail.getAllServiceStatus();
            // Exactly one request is listed, and its invoke-url names the slow path.
            assertEquals(1, slow.size());
            Map<?, ?> item = (Map<?, ?>) slow.get(0);
            assertTrue(item.toString(), item.get("invoke-url").toString().contains("/pay/slow"));
            assertEquals(1L, ((Map<?, ?>) summary.getAllServiceStatus().get(0)).get("blockingAlarmCount"));
        } finally {
            // Released in finally so the client thread and the Tomcat worker finish even when an
            // assertion above fails.
            slowRelease.countDown();
            client.join(10000);
            MonitorValve.setBlockingThreshold(threshold);
        }
        // Once the request has completed, the detail list is empty and blockingCount in the
        // summary is 0.
        assertEquals(0, detail.getAllServiceStatus().size());
        assertEquals(0L, ((Map<?, ?>) summary.getAllServiceStatus().get(0)).get("blockingCount"));
    }

    @Test
    public void initializationServletRegistersMonitoringModels() throws Exception {
        // Reads MBeans from this JVM's platform server, where the initialization servlet
        // registered them when Tomcat started.
        JmxClient jmx = new LocalJmxClient();
        String attributes = "com.calmeto.3g.management:type=YeepayAttribute,name=";
        // Port is compared as a string with the connector port chosen in startTomcat.
        assertEquals(String.valueOf(port), jmx.getAttribute(attributes + "ApplicationStatusModel", "Port"));
        Map<?, ?> apps = (Map<?, ?>) jmx.getAttribute(attributes + "ApplicationStatusModel", "AppStatusMap");
        assertEquals("STARTED", ((Map<?, ?>) apps.get("/pay")).get("stateName"));
        assertTrue((Long) jmx.getAttribute(attributes + "JVMModel", "JvmGCTotalCount") >= 0);
        assertNotNull(jmx.getAttribute(attributes + "JVMModel", "JvmMemoryUsedRatio"));
        // The operation is invoked directly on the platform MBean server; the signature array
        // declares its single String parameter, here the temp directory.
        Map<?, ?> dir = (Map<?, ?>) ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("com.calmeto.3g.management:type=YeepayOperation,name=ServerResourceAccessOperation"),
                "accquireDirAccessProperty", new Object[] { System.getProperty("java.io.tmpdir") },
                new String[] { String.class.getName() });
        assertEquals("D", dir.get("size"));
        // ServiceMonitorListModel is registered with the monitor register and reads its monitors
        assertEquals(Boolean.FALSE, jmx.getAttribute(attributes + "ServiceMonitorListModel", "ConnectionTimeountAlarm"));
        assertNotNull(jmx.getAttribute(attributes + "ServiceMonitorListModel", "TomcatTimeoutedThreadSummaryList"));
    }
}

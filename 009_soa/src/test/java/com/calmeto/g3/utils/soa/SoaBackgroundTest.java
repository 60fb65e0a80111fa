/*
 * Starts one application with three extras: a local HTTP server standing in for the recover
 * endpoint, a one-second network collect interval, and an extra PingService provider registered on
 * an unused port. It then checks the background jobs only through what they deliver: the recording
 * test services and the captured recover post. Each test polls with SoaTestApp.await because the
 * jobs run on their own schedule.
 */
package com.calmeto.g3.utils.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.support.MockInvoker;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;
import com.calmeto.g3.utils.soa.log.BizLogDTO;
import com.calmeto.g3.utils.soa.log.BizLoggerExecutor;
import com.calmeto.g3.utils.soa.monitor.net.NetworkMonitor;
import com.calmeto.g3.utils.soa.rpc.proxy.SoaServiceRepository;
import com.calmeto.g3.utils.soa.support.PingService;
import com.calmeto.g3.utils.soa.support.SoaTestApp;
import com.calmeto.g3.utils.soa.support.TestServices;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Business log shipping, the network monitor and the recover trigger: the background jobs of one
 * application, whose first rounds start about 30 seconds after it.
 */
public class SoaBackgroundTest {

    private static HttpServer recoverServer;
    /**
     * Volatile because the HttpServer's handler thread writes it while the test thread polls it.
     */
    private static volatile String recoverPost;
    /**
     * Taken from freePort and never bound, so connections to it are refused.
     */
    private static int deadPort;

    @BeforeClass
    public static void start() throws Exception {
        // The registry has to run before the publish and register calls below, which write to it.
        SoaTestApp.startRegistry();
        // Port 0 lets the system pick a free port, which is read back when the recover URL is
        // built.
        recoverServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recoverServer.createContext("/enable", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            // Keeps the path and the posted form body as one string, which the recover test then
            // checks piece by piece.
            recoverPost = exchange.getRequestURI().getPath() + "?" + body.toString("UTF-8");
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        recoverServer.start();
        // Published under the application's own domain, next to the commoncfg value from
        // startRegistry, and pointing at this server.
        SoaTestApp.publish(SoaTestApp.APP, "soa.service.recover.url",
                "http://127.0.0.1:" + recoverServer.getAddress().getPort() + "/enable");
        SoaTestApp.publish(SoaTestApp.APP, "soa.network.collect.interval", 1000L);
        // a second PingService provider on a closed 127.0.0.1 port
        deadPort = SoaTestApp.freePort();
        // dynamic=false makes the registry keep this provider as a static entry. It is registered
        // before startApp, so the consumer sees both providers.
        SoaTestApp.registry().register(URL.valueOf("httpx://127.0.0.1:" + deadPort + "/app/soa/http/" + PingService.class.getName()
                + "?interface=" + PingService.class.getName() + "&side=provider&methods=ping&dynamic=false"));
        SoaTestApp.startApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        recoverServer.stop(0);
        SoaTestApp.stop();
    }

    /** Saved entries reach the SoaBizLogService provider in the first drain round. */
    @Test
    public void bizLogsAreShippedToTheLogService() throws Exception {
        BizLoggerExecutor.getInstance().save("order", "order 7 paid");
        BizLoggerExecutor.getInstance().save("order", "t_order", Collections.<String, Object>singletonMap("id", 7));
        // Waits up to 60 seconds, which covers the roughly 30 seconds before the first drain
        // round.
        assertTrue(SoaTestApp.await(60, () -> TestServices.RecordingBizLogService.LOGS.size() >= 2));
        // Reading by index relies on the two entries arriving in the order they were saved.
        BizLogDTO text = TestServices.RecordingBizLogService.LOGS.get(0);
        assertEquals("order 7 paid", text.getLogContent());
        assertEquals("app", text.getApplication());
        assertFalse(text.isLogTable());
        BizLogDTO table = TestServices.RecordingBizLogService.LOGS.get(1);
        assertTrue(table.isLogTable());
        assertEquals(7, table.getColumns().get("id"));
    }

    /** The monitor, the context's bean, reports the reachable and the closed provider port; the network router then drops the closed one. */
    @Test
    public void networkMonitorReportsProviderReachability() throws Exception {
        assertTrue(ApplicationContextHelper.getApplicationContext().containsBean(NetworkMonitor.class.getName()));
        // a consumer subscription hands the provider addresses to the monitor
        SoaServiceRepository.getService(PingService.class);
        final String live = "127.0.0.1:" + SoaTestApp.port;
        final String dead = "127.0.0.1:" + deadPort;
        assertTrue(SoaTestApp.await(60, () -> {
            for (Map<String, Boolean> report : TestServices.RecordingNetworkMonitorService.REPORTS) {
                // Boolean.TRUE.equals and Boolean.FALSE.equals treat a missing address (null) as
                // no match. One report must hold both addresses with the expected reachability.
                if (Boolean.TRUE.equals(report.get(live)) && Boolean.FALSE.equals(report.get(dead))) {
                    return true;
                }
            }
            return false;
        }));
        // Mock invokers at the same two addresses: only the live one may survive the network
        // router.
        List<Invoker<PingService>> invokers = Arrays.<Invoker<PingService>>asList(
                new MockInvoker<PingService>(URL.valueOf("httpx://" + live + "/app/soa/http/ping")),
                new MockInvoker<PingService>(URL.valueOf("httpx://" + dead + "/app/soa/http/ping")));
        // The router is built through Dubbo's extension loader with SoaRouterTest's helpers, and
        // the result is compared as host:port strings.
        assertEquals(Arrays.asList(live), SoaRouterTest.hosts(SoaRouterTest.router("network").route(invokers, URL.valueOf("consumer://127.0.0.1/ping"), SoaRouterTest.invocation())));
    }

    /** Once the health page answers, the trigger posts this host and the app to the recover URL. */
    @Test
    public void recoverTriggerPostsOnceTheServerAnswers() throws Exception {
        // Polls the value that the handler registered in start captures.
        assertTrue(SoaTestApp.await(20, () -> recoverPost != null));
        assertTrue(recoverPost, recoverPost.startsWith("/enable?"));
        assertTrue(recoverPost, recoverPost.contains("operator=app"));
        assertTrue(recoverPost, recoverPost.contains("address=" + NetUtils.getLocalHost()));
    }
}

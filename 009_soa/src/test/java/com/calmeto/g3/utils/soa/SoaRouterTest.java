/*
 * Checks the custom routers in two ways. A raw registry subscription must be notified of router
 * URLs beside the providers, and each router, built directly through Dubbo's RouterFactory
 * extension, must filter mock invokers as its rules say. The rules are published as commoncfg
 * entries, and each routing check polls until the router reflects them. The package-level static
 * helpers build routers, invokers, an invocation and host lists, and SoaBackgroundTest reuses
 * them.
 */
package com.calmeto.g3.utils.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.RouterFactory;
import com.alibaba.dubbo.rpc.support.MockInvoker;
import com.calmeto.g3.utils.soa.support.PingService;
import com.calmeto.g3.utils.soa.support.SoaTestApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Routers added to consumer notifications, and the env and IDC routers' rules.
 */
public class SoaRouterTest {

    /**
     * Both categories are listed, so one subscription is notified of providers and of routers.
     */
    private static final String CONSUMER = "consumer://10.0.0.9/" + PingService.class.getName()
            + "?interface=" + PingService.class.getName() + "&category=providers,routers&check=false";

    @BeforeClass
    public static void start() throws Exception {
        SoaTestApp.startRegistry();
        SoaTestApp.startApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        SoaTestApp.stop();
    }

    /** A consumer subscription is notified of the envcondition and idcpriority routers. */
    @Test
    public void consumerNotificationsCarryTheRouters() throws Exception {
        // A CopyOnWriteArrayList because the registry calls notify on its own thread while await
        // reads the list.
        final List<URL> notified = new CopyOnWriteArrayList<URL>();
        SoaTestApp.registry().subscribe(URL.valueOf(CONSUMER), new NotifyListener() {
            public void notify(List<URL> urls) {
                notified.addAll(urls);
            }
        });
        assertTrue(SoaTestApp.await(10, () -> protocols(notified).containsAll(Arrays.asList("envcondition", "idcpriority"))));
        assertTrue(protocols(notified).contains("httpx"));
        // The network router is not announced to subscribers, though SoaBackgroundTest builds one
        // directly.
        assertTrue(!protocols(notified).contains("network"));
    }

    /** The env router keeps same-role providers (out-list hosts count as OUT). */
    @Test
    public void envConditionRouterKeepsTheConsumersRole() throws Exception {
        SoaTestApp.publish("commoncfg", "soa.router.envcondition.out", Arrays.asList("10.0.0.3"));
        final Router router = router("envcondition");
        final URL consumer = URL.valueOf("consumer://10.0.0.9/" + PingService.class.getName() + "?environment=dev");
        final List<Invoker<PingService>> invokers = invokers(
                "10.0.0.1?environment=dev&role=in", "10.0.0.2?environment=product", "10.0.0.3?environment=dev&role=in");
        assertTrue(SoaTestApp.await(10, () -> hosts(router.route(invokers, consumer, invocation())).equals(Arrays.asList("10.0.0.1:8080"))));
        // a product consumer (OUT) keeps the product provider and the out-listed one
        URL productConsumer = URL.valueOf("consumer://10.0.0.9/" + PingService.class.getName());
        assertEquals(Arrays.asList("10.0.0.2:8080", "10.0.0.3:8080"), hosts(router.route(invokers, productConsumer, invocation())));
    }

    /** The IDC router drops the providers of a switched-off IDC. */
    @Test
    public void idcPriorityRouterDropsSwitchedOffIdcs() throws Exception {
        Map<String, String> rule = new HashMap<String, String>();
        rule.put("idcA", "10.1.*");
        rule.put("idcB", "10.2.*,10.3.*");
        // The rule maps each IDC to comma-separated IP patterns; idcB covers two prefixes.
        SoaTestApp.publish("commoncfg", "soa.router.idc.ip.rule", rule);
        Map<String, Boolean> idcSwitch = new HashMap<String, Boolean>();
        idcSwitch.put("idcA", true);
        idcSwitch.put("idcB", false);
        SoaTestApp.publish("commoncfg", "soa.router.idc.switch", idcSwitch);
        final Router router = router("idcpriority");
        final URL consumer = URL.valueOf("consumer://10.1.0.9/" + PingService.class.getName());
        final List<Invoker<PingService>> invokers = invokers("10.1.0.1", "10.2.0.1", "10.3.0.1", "10.9.0.1");
        assertTrue(SoaTestApp.await(10, () -> hosts(router.route(invokers, consumer, invocation())).equals(Arrays.asList("10.1.0.1:8080", "10.9.0.1:8080"))));
    }

    private static List<String> protocols(List<URL> urls) {
        List<String> protocols = new ArrayList<String>();
        for (URL url : urls) {
            protocols.add(url.getProtocol());
        }
        return protocols;
    }

    static List<Invoker<PingService>> invokers(String... providers) {
        List<Invoker<PingService>> invokers = new ArrayList<Invoker<PingService>>();
        for (String provider : providers) {
            invokers.add(new MockInvoker<PingService>(URL.valueOf("httpx://" + provider.replaceFirst("\\?|$", ":8080/app/soa/http/ping?"))));
        }
        return invokers;
    }

    static Router router(String protocol) {
        // The protocol name is both the URL scheme and the RouterFactory extension name;
        // category=routers and dynamic=false make it a static router URL.
        URL url = URL.valueOf(protocol + "://0.0.0.0/" + PingService.class.getName() + "?category=routers&dynamic=false");
        // Asking for a name with no registered RouterFactory extension makes getExtension throw.
        return ExtensionLoader.getExtensionLoader(RouterFactory.class).getExtension(protocol).getRouter(url);
    }

    static Invocation invocation() {
        // One String argument, matching PingService.ping.
        return new RpcInvocation("ping", new Class<?>[]{String.class}, new Object[]{"x"});
    }

    static List<String> hosts(List<Invoker<PingService>> invokers) {
        List<String> hosts = new ArrayList<String>();
        for (Invoker<PingService> invoker : invokers) {
            hosts.add(invoker.getUrl().getAddress());
        }
        return hosts;
    }
}

/*
 * Runs one embedded web application for all tests and checks it end to end: over HTTP, through the
 * registry-backed proxies, and through a few components built directly. Some tests start their own
 * short-lived HttpServer or bind their own handler, so they control status codes, delays or paths
 * instead of using the app's services. All tests share one Tomcat, one registry and the
 * TestServices statics. A test that changes shared state, such as the failing-checker flag,
 * restores it in finally.
 */
package com.calmeto.g3.utils.soa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.remoting.http.HttpBinder;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.json.JSONObject;
import com.calmeto.g3.utils.soa.component.Component;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;
import com.calmeto.g3.utils.soa.context.server.TomcatServer;
import com.calmeto.g3.utils.soa.rpc.protocol.json.dto.ResponseMessage;
import com.calmeto.g3.utils.soa.rpc.proxy.SoaGenericServiceProxy;
import com.calmeto.g3.utils.soa.rpc.proxy.SoaServiceRepository;
import com.calmeto.g3.utils.soa.service.SoaGenericService;
import com.calmeto.g3.utils.soa.service.impl.SoaGenericServiceImpl;
import com.calmeto.g3.utils.soa.support.EchoService;
import com.calmeto.g3.utils.soa.support.OrderFacade;
import com.calmeto.g3.utils.soa.support.PingService;
import com.calmeto.g3.utils.soa.support.SoaTestApp;
import com.calmeto.g3.utils.soa.support.TestServices;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * Startup, the "jsonx" and generic services, health pages, the servlet binder, the server port and the
 * "hessianx" and "httpx" calls on one running web application.
 */
public class SoaWebAppTest {

    @BeforeClass
    public static void start() throws Exception {
        SoaTestApp.startRegistry();
        SoaTestApp.startApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        SoaTestApp.stop();
    }

    /** App name from the context path, components started, listeners told of the web context. */
    @Test
    public void contextLoaderListenerStartsTheApplication() {
        // The name comes from the "/app" context path that SoaTestApp registers.
        assertEquals("app", ApplicationContextHelper.getAppName());
        assertTrue(ApplicationContextHelper.getApplicationContext() instanceof WebApplicationContext);
        assertTrue(TestServices.ProbeComponent.INITED);
        assertSame(ApplicationContextHelper.getApplicationContext(), TestServices.ProbeComponent.NOTIFIED);
        // getLoadedExtensions lists only extensions already created, so this shows that startup
        // loaded the health component.
        assertTrue(ExtensionLoader.getExtensionLoader(Component.class).getLoadedExtensions().contains("health"));
    }

    /** "jsonx" answers a JSON POST with a ResponseMessage, and the generic call reaches it by name. */
    @Test
    public void jsonxServiceAnswersPostsAndGenericCalls() throws Exception {
        String path = "/app/soa/json/" + OrderFacade.class.getName();
        // answer[0] is the status code and answer[1] the body, as SoaTestApp.http returns them.
        Object[] answer = SoaTestApp.http("POST", path + "/query", "application/json", "{\"arg0\":\"7\"}");
        assertEquals(200, answer[0]);
        // The result field already holds the return value as JSON text ("order-7" with its
        // quotes). Written again as a JSON string value, those quotes appear escaped.
        assertTrue((String) answer[1], ((String) answer[1]).contains("\"result\":\"\\\"order-7\\\"\""));
        // form parameters bind by position as well
        answer = SoaTestApp.http("POST", path + "/query", "application/x-www-form-urlencoded", "arg0=5");
        assertTrue((String) answer[1], ((String) answer[1]).contains("order-5"));
        // An id of "bad" makes query throw, and its message comes back in the message field beside
        // status ERROR.
        answer = SoaTestApp.http("POST", path + "/query", "application/json", "{\"arg0\":\"bad\"}");
        assertTrue((String) answer[1], ((String) answer[1]).contains("\"status\":\"ERROR\""));
        assertTrue((String) answer[1], ((String) answer[1]).contains("no order bad"));

        // Looked up by interface name, this gives the untyped generic view, not an OrderFacade
        // proxy.
        SoaGenericService service = SoaServiceRepository.getService(OrderFacade.class.getName());
        JSONObject params = new JSONObject();
        params.put("arg0", "42");
        ResponseMessage message = service.invoke("query", params);
        assertEquals(ResponseMessage.Status.SUCCESS, message.getStatus());
        // getResult is the return value's JSON text, hence the inner quotes.
        assertEquals("\"order-42\"", message.getResult());
    }

    /** After non-200 answers (null) the generic service goes on calling, for two callers at once too. */
    @Test(timeout = 30000)
    public void genericServiceCallsAfterAnErrorStatusAndInParallel() throws Exception {
        // Port 0 picks a free port. The cached pool lets the two parallel calls below be handled
        // at the same time, not one after the other.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/svc", exchange -> {
            // Paths ending in /missing get a 404 with a plain-text body. Other paths get a SUCCESS
            // message after 300 ms, long enough for the two calls below to overlap.
            boolean missing = exchange.getRequestURI().getPath().endsWith("/missing");
            byte[] body = (missing ? "no such method" : "{\"status\":\"SUCCESS\",\"result\":\"ok\"}").getBytes("UTF-8");
            try {
                Thread.sleep(missing ? 0 : 300);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            SoaGenericService service = new SoaGenericServiceImpl(URL.valueOf("jsonx://127.0.0.1:" + server.getAddress().getPort() + "/svc"));
            // Called twice, so one call follows a call that already got a non-200 answer.
            assertNull(service.invoke("missing", new JSONObject()));
            assertNull(service.invoke("missing", new JSONObject()));
            ExecutorService callers = Executors.newFixedThreadPool(2);
            Future<ResponseMessage> first = callers.submit(() -> service.invoke("query", new JSONObject()));
            Future<ResponseMessage> second = callers.submit(() -> service.invoke("query", new JSONObject()));
            // Both calls must succeed, though their requests overlap on the delayed handler.
            assertEquals(ResponseMessage.Status.SUCCESS, first.get().getStatus());
            assertEquals(ResponseMessage.Status.SUCCESS, second.get().getStatus());
        } finally {
            server.stop(0);
        }
    }

    /** An exception of the generic service reaches the caller of its typed view as it is. */
    @Test(expected = IllegalStateException.class)
    public void genericProxyRethrowsTheServicesException() {
        // The lambda acts as the generic service, and getService wraps it in an OrderFacade view.
        // Invoking query on that view goes through the proxy to the lambda.
        new SoaGenericServiceProxy((method, params) -> {
            throw new IllegalStateException("down");
        }).getService(OrderFacade.class).invoke("query", new JSONObject());
    }

    /** The health status page answers 200, and 503 once a status checker fails. */
    @Test
    public void healthStatusFollowsTheCheckers() throws Exception {
        // A null content type and body make a plain GET with no request body.
        Object[] answer = SoaTestApp.http("GET", "/app/soa/health/status", null, null);
        assertEquals((String) answer[1], 200, answer[0]);
        // The status body names each checker, springx among them.
        assertTrue((String) answer[1], ((String) answer[1]).contains("springx"));
        assertEquals(200, SoaTestApp.http("GET", "/app/soa/health/f5", null, null)[0]);
        // A static flag the failing checker reads. It is reset in finally so the later tests see a
        // healthy app.
        TestServices.FailingStatusChecker.FAILING = true;
        try {
            answer = SoaTestApp.http("GET", "/app/soa/health/status", null, null);
            assertEquals(503, answer[0]);
            assertTrue((String) answer[1], ((String) answer[1]).contains("failing on purpose"));
            // type=springx limits the check to that checker, so the failing one is left out.
            assertEquals(200, SoaTestApp.http("GET", "/app/soa/health/status?type=springx", null, null)[0]);
        } finally {
            TestServices.FailingStatusChecker.FAILING = false;
        }
    }

    /** A server bound through the "servletx" binder serves the paths below its service's parent path. */
    @Test
    public void servletBinderDispatchesByPath() throws Exception {
        HttpBinder binder = ExtensionLoader.getExtensionLoader(HttpBinder.class).getExtension("servletx");
        // Bound at .../probe/one, yet the request for .../probe/two below reaches this handler
        // too, because it lies under the same parent path.
        binder.bind(URL.valueOf("http://127.0.0.1:" + SoaTestApp.port + "/app/soa/probe/one"),
                (request, response) -> response.getWriter().write("probe " + request.getRequestURI()));
        assertEquals("probe /app/soa/probe/two", SoaTestApp.http("GET", "/app/soa/probe/two", null, null)[1]);
        // No handler is bound under /app/soa/nothing. health/nothing shows that an unknown page
        // under a bound path also gets 404.
        assertEquals(404, SoaTestApp.http("GET", "/app/soa/nothing/here", null, null)[0]);
        assertEquals(404, SoaTestApp.http("GET", "/app/soa/health/nothing", null, null)[0]);
    }

    /** The Tomcat connector port is found over JMX. */
    @Test
    public void tomcatServerFindsTheConnectorPort() {
        // The ports found must include the one SoaTestApp gave the connector.
        assertTrue(new TomcatServer(null).getPorts().contains(SoaTestApp.port));
        assertEquals(Integer.valueOf(SoaTestApp.port), ApplicationContextHelper.getServerPort());
    }

    /** "hessianx" calls carry the caller's thread UID; "httpx" calls reach their provider. */
    @Test
    public void hessianxAndHttpxCalls() {
        EchoService echo = SoaServiceRepository.getService(EchoService.class);
        // The calling thread's context was set up by SoaTestApp.enterApp at the end of startApp.
        assertNotNull(ThreadContextUtils.getContext().getThreadUID());
        // The provider answers with the UID its thread started with, so equality shows that the
        // call carried this thread's UID across.
        assertEquals(ThreadContextUtils.getContext().getThreadUID(), echo.threadUid());
        // Goes through the httpx protocol to the PingService provider in this app.
        assertEquals("pong x", SoaServiceRepository.getService(PingService.class).ping("x"));
    }
}

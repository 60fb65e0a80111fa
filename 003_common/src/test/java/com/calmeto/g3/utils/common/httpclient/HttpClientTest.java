/*
 * Starts an HttpServer whose /echo handler replies with the method, raw query, body and X-Test
 * header joined by single spaces. Tests then check what HttpClientUtil and SimpleHttpUtils put on
 * the wire for a POST, a GET with a query string and a GET whose response stream goes to a
 * callback.
 */
package com.calmeto.g3.utils.common.httpclient;

import static org.junit.Assert.assertEquals;

import com.calmeto.g3.utils.common.HttpClientUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HttpClientUtil and SimpleHttpUtils against a JDK HttpServer on 127.0.0.1; the server
 * answers with what it received.
 */
public class HttpClientTest {

    private static HttpServer server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; the URL is built after start from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A missing query or header prints "null" and an empty body leaves two adjacent
            // spaces, e.g. a GET with query "q=1&r=2" and header h1 gives "GET q=1&r=2  h1".
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body
                    + " " + exchange.getRequestHeaders().getFirst("X-Test");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The exact content length is sent so the client reads to a clean end; close finishes
            // the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void httpClientUtilSendsParameters() throws Exception {
        HttpClientUtil client = new HttpClientUtil();
        Map<String, String> header = new LinkedHashMap<>();
        header.put("X-Test", "h1");
        client.addHttpHeader(header);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "张 三");
        params.put("n", "1");
        // A POST carries the parameters in the body, so the query is null; "张 三" is form-encoded
        // as percent-encoded UTF-8 bytes with '+' for the space.
        assertEquals("POST null name=%E5%BC%A0+%E4%B8%89&n=1 h1", client.doRequest(MethodType.POST, url, params, null));
        // A GET with a query string puts it on the URL and sends an empty body.
        assertEquals("GET q=1&r=2  h1", client.doRequest(MethodType.GET, url, "q=1&r=2"));
        final StringBuilder seen = new StringBuilder();
        // The callback receives the response stream; on a GET the parameter map goes into the
        // query string instead of the body.
        client.doRequest(in -> seen.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)), MethodType.GET, url, params, null);
        assertEquals("GET name=%E5%BC%A0+%E4%B8%89&n=1  h1", seen.toString());
    }

    @Test
    public void simpleHttpPostSendsForm() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("address", "127.0.0.1");
        params.put("operator", "app");
        // SimpleHttpUtils sets no X-Test header, so the echo ends in "null" whatever header
        // another client set.
        assertEquals("POST null address=127.0.0.1&operator=app null", SimpleHttpUtils.httpPost(url, params));
    }
}

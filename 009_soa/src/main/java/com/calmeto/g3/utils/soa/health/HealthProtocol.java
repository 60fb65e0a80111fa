/*
 * Serves health checks over HTTP through Dubbo's HttpBinder. export registers a checker under
 * appName/soa/health/name on each port the application reports. It binds one HttpServer per
 * ip:port and reuses it for later checkers. InternalHandler maps the request URI to a checker and
 * writes its result. The generic Dubbo doExport and doRefer do nothing here, and setHttpBinder
 * must be called before the first export binds a server.
 */
package com.calmeto.g3.utils.soa.health;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.json.JSON;
import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.remoting.http.HttpBinder;
import com.alibaba.dubbo.remoting.http.HttpHandler;
import com.alibaba.dubbo.remoting.http.HttpServer;
import com.alibaba.dubbo.rpc.RpcException;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.json.JSONUtils;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;
import com.alibaba.dubbo.rpc.protocol.AbstractProxyProtocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.remoting.RemoteAccessException;

/**
 *  健康检测 protocol
 *
 */
public class HealthProtocol extends AbstractProxyProtocol {

    private static final String PROTOCOL_NAME = "health";

    public static final int DEFAULT_PORT = 80;

    /**
     * Bound servers keyed by ip:port, so checkers sharing a port share one server and handler.
     */
    private final Map<String, HttpServer> serverMap = new ConcurrentHashMap<String, HttpServer>();

    /**
     * Checkers keyed by the URL's absolute path, which must equal the request URI exactly.
     * Exporting a second checker with the same name replaces the first.
     */
    private final Map<String, HealthChecker> skeletonMap = new ConcurrentHashMap<String, HealthChecker>();

    private HttpBinder httpBinder;

    public HealthProtocol(){
        super(RemoteAccessException.class);
    }

    public void setHttpBinder(HttpBinder httpBinder) {
        this.httpBinder = httpBinder;
    }

    /**
     * Uses the application's server port, and if that lookup throws, logs the message and falls
     * back to 80.
     */
    public int getDefaultPort() {
        try {
            return ApplicationContextHelper.getServerPort();
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }

        return DEFAULT_PORT;
    }

    @Override
    protected <T>Runnable doExport(T impl, Class<T> type, URL url) throws RpcException {
        return null;
    }

    @Override
    protected <T> T doRefer(final Class<T> serviceType, URL url) throws RpcException {
        return null;
    }

    /**
     * Example: with app name shop, checker name db and ports [8080], this registers
     * /shop/soa/health/db on the local host at port 8080 and binds a server there if none exists
     * yet.
     */
    public void export(HealthChecker checker) throws RpcException {
        List<Integer> ports = ApplicationContextHelper.getPorts();
        // The default port is appended to the very list the helper returned, not to a copy.
        if (ports.isEmpty()) {  // fall back to the default port
            ports.add(getDefaultPort());
        }

        for (Integer port : ports) {
            URL url = new URL(PROTOCOL_NAME, NetUtils.getLocalHost(), port, ApplicationContextHelper.getAppName() + "/soa/health/" + checker.getName());
            String addr = url.getIp() + ":" + url.getPort();
            HttpServer server = serverMap.get(addr);
            if (server == null) {
                // The server implementation comes from the server config property, defaulting to
                // servletx, and is only added when a new server is bound.
                String serverName = ConfigUtils.getProperty("server", "servletx");
                url = url.addParameter("server", serverName);
                server = httpBinder.bind(url, new InternalHandler());
                serverMap.put(addr, server);
            }
            // URL parameters do not affect the path, so the key is the same whether or not a
            // server was just bound.
            String path = url.getAbsolutePath();
            skeletonMap.put(path, checker);
        }
    }

    private class InternalHandler implements HttpHandler {

        @Override
        public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            // getRequestURI excludes the query string, so /shop/soa/health/db?x=1 still matches
            // the checker registered at /shop/soa/health/db.
            String uri = request.getRequestURI();
            HealthChecker skeleton = skeletonMap.get(uri);
            if (skeleton == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Service not found.");
            } else {
                try {
                    HealthCheckResult result = skeleton.checkHealth(request);
                    // A healthy result gives 200 and any other status gives 503, with the result
                    // message as the body.
                    output(response, result.isOk()? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                           result.getMessage());
                } catch (Throwable e) {
                    // Checker failures are not turned into a status here but passed to the HTTP
                    // server as a ServletException.
                    throw new ServletException(e);
                }
            }
        }

        /**
         * A null message sends the status with no body. A String is sent as is, and any other
         * object is sent as application/json. Dubbo's JSON is tried first, and JSONUtils is used
         * if it throws IOException.
         */
        protected void output(HttpServletResponse response, int status, Object object) {
            if(object == null){
                response.setStatus(status);
                return;
            }

            String content = null;
            if (object instanceof String) {
                content = (String)object;
            } else {
                response.setContentType("application/json");

                try {
                    content = JSON.json(object);
                } catch (IOException e) {
                    content = JSONUtils.toJsonString(object);
                }
            }

            // content is declared as String, so this call resolves to the String overload rather
            // than recursing.
            output(response, status, content);
        }

        protected void output(HttpServletResponse response, int status, String content){
            try{
                response.setStatus(status);
                // Blank content sends the status alone with no body.
                if (StringUtils.isBlank(content)) {
                    return;
                }

                OutputStream out = response.getOutputStream();
                // The text is encoded as UTF-8 and copied byte by byte, then the output stream is
                // flushed and closed.
                InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));

                int b = -1;
                while ((b = in.read()) != -1) {
                    out.write(b);
                }

                out.flush();
                out.close();
                in.close();
            }catch (Throwable e) {
                // Write errors are only logged, so the status already set still stands and the
                // caller sees no exception.
                logger.error("", e);
            }
        }
    }
}

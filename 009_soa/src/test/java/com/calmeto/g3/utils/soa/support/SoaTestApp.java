package com.calmeto.g3.utils.soa.support;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.RegistryFactory;
import com.alibaba.dubbo.registry.RegistryService;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.threadcontext.ThreadContextType;
import com.calmeto.g3.utils.common.tomcat.ThreadContextValve;
import com.calmeto.g3.utils.soa.config.model.Config;
import com.calmeto.g3.utils.soa.context.ContextLoaderListener;
import com.calmeto.g3.utils.soa.remoting.http.servlet.DispatcherServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;

/**
 * The test host: ZooKeeper (curator-test) and an embedded Tomcat 9 on 127.0.0.1 running the web
 * application "/app" as web.xml would join it: soa's ContextLoaderListener over soa-app.xml, the
 * DispatcherServlet under /soa/* and the thread context valve. One application per test JVM.
 */
public final class SoaTestApp {

    public static final String APP = "app";

    public static TestingServer zk;
    public static Tomcat tomcat;
    public static Context context;
    public static int port;

    private SoaTestApp() {
    }

    /**
     * Starts ZooKeeper and points dubbo.registry.address at it. Dubbo registers providers under the
     * machine's first non-loopback address; the tests keep every host on 127.0.0.1.
     */
    public static void startRegistry() throws Exception {
        Field localAddress = NetUtils.class.getDeclaredField("LOCAL_ADDRESS");
        localAddress.setAccessible(true);
        localAddress.set(null, InetAddress.getByName("127.0.0.1"));
        zk = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
                Collections.<String, Object>singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
        System.setProperty("dubbo.registry.address", "zookeeperx://127.0.0.1:" + zk.getPort());
        // health answers must not depend on the machine's load
        publish("commoncfg", "soa.status.load.threshold", Collections.singletonMap(APP, 100000L));
        // the recover trigger posts to this machine, not to the code's default host
        publish("commoncfg", "soa.service.recover.url", "http://127.0.0.1:" + freePort() + "/enable");
    }

    public static void startApp() throws Exception {
        port = freePort();
        File base = Files.createTempDirectory("soa-tomcat").toFile();
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        context = tomcat.addContext("/" + APP, base.getAbsolutePath());
        context.addParameter("contextConfigLocation", "classpath:soa-app.xml");
        context.addApplicationListener(ContextLoaderListener.class.getName());
        Tomcat.addServlet(context, "soa", new DispatcherServlet());
        context.addServletMappingDecoded("/soa/*", "soa");
        context.getPipeline().addValve(new ThreadContextValve());
        tomcat.start();
        enterApp();
    }

    public static void stop() throws Exception {
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
        }
        // unregisters while ZooKeeper still runs
        ProtocolConfig.destroyAll();
        if (zk != null) {
            zk.close();
        }
    }

    /** Binds the calling thread to the application, as a request thread of it is. */
    public static void enterApp() {
        if (ThreadContextUtils.contextInitialized()) {
            ThreadContextUtils.clearContext();
        }
        ThreadContextUtils.initContext(APP, null, ThreadContextType.TASK);
    }

    public static Registry registry() {
        URL url = URL.valueOf(System.getProperty("dubbo.registry.address") + "/" + RegistryService.class.getName());
        return ExtensionLoader.getExtensionLoader(RegistryFactory.class).getExtension(url.getProtocol()).getRegistry(url);
    }

    /** Writes a config entry to the registry as the config centre does; returns its URL. */
    public static URL publish(String domain, String key, Object value) {
        Config config = new Config(domain, key, key, value);
        config.setEnabled(true);
        URL url = config.toURL();
        registry().register(url);
        return url;
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** Status code and body of a request to this Tomcat; body null for a GET. */
    public static Object[] http(String method, String path, String contentType, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + path).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
            in.close();
        }
        return new Object[]{code, bytes.toString("UTF-8")};
    }

    /** Polls until the condition holds or the seconds run out. */
    public static boolean await(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(200);
        }
        return Boolean.TRUE.equals(condition.call());
    }
}
